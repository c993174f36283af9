/*
 * Walks through the library example from start to finish: it registers "ann" through the session
 * manager and takes the session id. It then uses one connection to build a book, a review and a
 * borrows relation, and closes that connection. After that it only calls the services, passing the
 * session id with each call. The last call passes a string that no registration produced, so it
 * shows what a service answers to an unknown session.
 */
package example;

import java.sql.Connection;

import example.manager.LibMemberManager;
import example.model.LibBook;
import example.model.LibEntityFactory;
import example.model.LibMember;
import example.model.LibReview;
import example.model.impl.LibEntityFactoryImpl;
import example.rel.impl.LibRelationFactoryImpl;
import example.service.LibBookService;
import example.service.LibMemberService;
import example.service.LibReviewService;
import persist.util.PersistenceUtil;
import session.Session;
import session.SessionManager;

/**
 * Registers and logs in a member, creates a book and a review through the
 * factory, relates them, and prints what the services answer.
 */
public class Main {

    public static void main(String[] args) {
        Connection conn = PersistenceUtil.connect();
        // The session's user id is used below as the member's id, so the member loaded on the next
        // lines is the one just registered.
        Session session = SessionManager.getManager().register(new LibAuthentication("ann"));
        String ssid = session.getId();
        System.out.println("logged in as member " + session.getUserId());

        LibEntityFactory factory = new LibEntityFactoryImpl(conn);
        LibMember ann = new LibMemberManager(conn).get(session.getUserId());
        // Ann is passed as the book's member; the page count is 412 and the flag is true.
        LibBook dune = factory.createBook("Dune", 412, LibBook.Genre.NOVEL, true, ann);
        LibReview review = factory.createReview((short) 5, "A classic.", dune, ann);
        new LibRelationFactoryImpl(conn).getLibMemberborrowsLibBook().add(ann, dune);
        // The connection is closed before any service call, so the services never use this
        // connection.
        PersistenceUtil.close(conn);

        LibBookService books = new LibBookService();

        System.out.println("book:          " + books.get(ssid, dune.getId()));
        System.out.println("review:        " + new LibReviewService().get(ssid, review.getId()));
        System.out.println("review about:  " + new LibReviewService().getAboutBook(ssid, review.getId()));
        System.out.println("ann borrows:   " + new LibMemberService().getBorrowsBook(ssid, ann.getId()));
        // Creation through the service takes only the session id and the book's fields, with no
        // member argument, unlike the factory call above.
        System.out.println("new book:      " + books.create(ssid, "Odes", 80, LibBook.Genre.POETRY, false));
        System.out.println("all books:     " + books.list(ssid, 0, 10));
        System.out.println("no session:    " + books.get("not a session", dune.getId()));
    }
}
