/*
 * Loads the JSON model file named by PersistenceConfiguration once during class initialization and
 * keeps its package settings, session manager class, entities and relations in static lists and
 * name-keyed maps. Parsing runs in a fixed order: global settings first, then entities with each
 * parent parsed before its children, then relations, which need every entity to exist and are
 * copied onto concrete leaf entities when an end is abstract. Only after that does each concrete
 * entity run its own init to find its implementation constructor, and only then does isInitialized
 * turn true. The query methods follow the parent links stored in each entity to answer questions
 * about ancestry, leaves and inherited relations.
 */
package persist.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import persist.core.PersistenceConfiguration;
import persist.core.PersistenceException;
import persist.entity.PEntity;
import persist.relation.PRelation;
import persist.util.IOUtil;

import session.SessionManager;

/**
 * A static index of the entities and relations parsed from the model file.
 */
public class ModelIndex {

    private static final String MODELFILE;

    protected static String PREFIX;
    protected static String ENTITY_INTERFACE_PACKAGE;
    protected static String RELATION_INTERFACE_PACKAGE;
    protected static String ENTITY_IMPLEMENTATION_PACKAGE;
    protected static String RELATION_IMPLEMENTATION_PACKAGE;
    protected static String SERVICE_PACKAGE;
    protected static String MANAGER_PACKAGE;
    protected static String AUTHOR;
    private static Class<? extends SessionManager> SESSION_MANAGER;
    private static String ACCESS;
    /**
     * Holds the last entity parsed with a "user" key, and stays null when no entity has one.
     */
    private static ModelEntity USER;

    private static boolean isInitialized = false;

    public static boolean isInitialized() {
        return isInitialized;
    }
    
    private static final List<ModelEntity> entities;
    private static final List<ModelRelation> relations;
    private static final Map<String, ModelEntity> entityMap;
    private static final Map<String, ModelRelation> relationMap;

    static {
        MODELFILE = PersistenceConfiguration.MODEL;
        entities = new ArrayList<>();
        relations = new ArrayList<>();
        entityMap = new HashMap<>();
        relationMap = new HashMap<>();
        // Entity init has to wait until parsing ends, because it reads each entity's full
        // attribute list, inherited attributes included; abstract entities get no constructor.
        init();
        for(ModelEntity entity : ModelIndex.entityMap.values()) {
            if(!entity.abstr) {
                entity.init();
            }
        }
        isInitialized = true;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    public static String getEntityInterfacePackage() {
        return ENTITY_INTERFACE_PACKAGE;
    }

    public static String getEntityClassPackage() {
        return ENTITY_IMPLEMENTATION_PACKAGE;
    }

    public static String getRelationInterfacePackage() {
        return RELATION_INTERFACE_PACKAGE;
    }

    public static String getRelationClassPackage() {
        return RELATION_IMPLEMENTATION_PACKAGE;
    }

    public static String getServicePackage() {
        return SERVICE_PACKAGE;
    }

    public static String getManagerPackage() {
        return MANAGER_PACKAGE;
    }

    public static Class getSessionManager() {
        return SESSION_MANAGER;
    }

    public static String getAccessChecker() {
        return ACCESS;
    }

    public static String getAuthor() {
        return AUTHOR;
    }

    public static ModelEntity getUser() {
        return USER;
    }
    
    public static boolean hasUser() {
        return USER != null;
    }

    public static Collection<ModelEntity> getEntities() {
        return entities;
    }

    /**
     * The lookup compares the class's simple name with prefixedName keys, so it matches the
     * generated interface, which is named prefixedName, but not the class ending in "Impl".
     */
    public static <T extends PEntity> ModelEntity<T> getEntity(Class<T> type) {
        return entityMap.get(type.getSimpleName());
    }

    /**
     * Walks up the parent chain from ent; an entity counts as its own ancestor.
     */
    public static boolean isAncestor(ModelEntity anc, ModelEntity ent) {
        if (ent.equals(anc)) {
            return true;
        }
        if (ent.parent != null) {
            ent = ent.parent;
            return isAncestor(anc, ent);
        }
        return false;
    }

    /**
     * Collects every strict descendant by recursion; the set drops the repeats that the deeper
     * recursion produces.
     */
    public static Set<ModelEntity> getDescendants(ModelEntity type) {
        Set<ModelEntity> leaves = new HashSet<>();
        for (ModelEntity ent : entities) {
            if (!ent.equals(type) && isAncestor(type, ent)) {
                leaves.addAll(getDescendants(ent));
                leaves.add(ent);
            }
        }
        return leaves;
    }
    
    /**
     * For an abstract type, returns its concrete descendants, passing through abstract ones; a
     * concrete type is its own single leaf. With abstract A over concrete B and abstract C, and
     * concrete D under C, the result is {B, D}.
     */
    public static Set<ModelEntity> getLeaves(ModelEntity type) {
        Set<ModelEntity> leaves = new HashSet<>();
        if(type.abstr) {
            for(ModelEntity ent : entities) {
                if(!ent.equals(type) && isAncestor(type, ent)) {
                    if(ent.abstr) {
                        leaves.addAll(getLeaves(ent));
                    } else {
                        leaves.add(ent);
                    }
                }
            }
        } else {
            leaves.add(type);
        }
        return leaves;
    }

    /**
     * Relation keys join the from entity's prefixedName, the relation name and the to entity's
     * prefixedName, so with prefix P, entities User and Group and relation Member, the class must
     * be named PUserMemberPGroup.
     */
    public static <R extends PRelation> ModelRelation getRelation(Class<R> type) {
        String name = type.getSimpleName();
        return relationMap.get(name);
    }
    
    public static Collection<ModelRelation> getRelations() {
        return relations;
    }

    /**
     * Returns the relations with ent at either end whose two ends are both concrete, then adds the
     * parent's relations, which are gathered recursively, unless ent redefines them.
     */
    public static List<ModelRelation> getRelations(ModelEntity ent) {

        List<ModelRelation> rList = new ArrayList<>();

        for (ModelRelation rel : relations) {
            if (rel.from.equals(ent) || rel.to.equals(ent)) {
                if (!rList.contains(rel) && !rel.from.abstr && !rel.to.abstr) {
                    rList.add(rel);
                }
            }
        }

        // inherit the parent's relations unless this entity redefines them
        if(ent.parent != null) {
            List<ModelRelation>pRels = getRelations(ent.parent);
            for(ModelRelation pRel : pRels) {
                boolean add = true;
                for(ModelRelation rel : rList) {
                    if(pRel.name.equals(rel.name)) {
                        // A parent relation is dropped when ent has one with the same name and the
                        // same far end, with ent standing where the parent stood; for example, A
                        // owns X is hidden on B when B extends A and B owns X is declared.
                        if (rel.to.equals(ent) && pRel.to.equals(ent.parent) && pRel.from.equals(rel.from)) {
                            add = false;
                        }
                        if (rel.from.equals(ent) && pRel.from.equals(ent.parent) && pRel.to.equals(rel.to)) {
                            add = false;
                        }
                    }
                }
                if(add && !rList.contains(pRel)) {
                    rList.add(pRel);
                }
            }
        }
        
        return rList;
    }

    /**
     * Clearing first leaves no entries from an earlier parse; the reader is closed right after
     * parsing, and a failure to close becomes a PersistenceException.
     */
    private static void init() {
        entityMap.clear();
        relationMap.clear();
        entities.clear();
        relations.clear();

        InputStream modelResource = IOUtil.loadResource(MODELFILE);

        InputStreamReader reader = new InputStreamReader(modelResource);
        JSONObject model = (JSONObject) JSONValue.parse(reader);
        try {
            reader.close();
        } catch (IOException ioe) {
            throw new PersistenceException(ioe);
        }

        ModelIndex.PREFIX = (String) model.get("prefix");
        ModelIndex.ENTITY_INTERFACE_PACKAGE = (String) model.get("entity-interface-package");
        ModelIndex.RELATION_INTERFACE_PACKAGE = (String) model.get("relation-interface-package");
        ModelIndex.ENTITY_IMPLEMENTATION_PACKAGE = (String) model.get("entity-implementation-package");
        ModelIndex.RELATION_IMPLEMENTATION_PACKAGE = (String) model.get("relation-implementation-package");
        ModelIndex.SERVICE_PACKAGE = (String) model.get("service-package");
        ModelIndex.MANAGER_PACKAGE = (String) model.get("manager-package");
        ModelIndex.ACCESS = (String) model.get("access");
        ModelIndex.AUTHOR = (String)model.get("author");

        // Class.forName initializes the named class before SessionManager.init runs; an absent
        // name, a missing class or a failing static initializer only prints a warning, and parsing
        // goes on.
        String managerName = (String)model.get("session-manager");
        try {
            if (managerName != null) {
                SESSION_MANAGER = (Class<? extends SessionManager>) Class.forName(managerName);
                SessionManager.init();
            } else {
                System.err.println(ModelIndex.class.getSimpleName() + " - WARNING: No session manager class specified in model.");
            }
        } catch (ClassNotFoundException cnfe) {
            System.err.println(ModelIndex.class.getSimpleName() + " - WARNING: Missing session manager class - " + managerName);
        } catch (ExceptionInInitializerError ee) {
            System.err.println("WARNING: Could not compile session manager -- " + managerName);
        }

        JSONObject ents = (JSONObject) model.get("entities");

        // Entities already parsed as another entity's parent are skipped, so each one is built
        // once, whatever order the JSON object yields its keys in.
        for (Object key : ents.keySet()) {
            String name = key.toString();
            if (!entityMap.containsKey(ModelIndex.PREFIX + name)) {
                parseEntity(name, ents);
            }
        }

        JSONArray rels = (JSONArray) model.get("relations");
        for (Object obj : rels) {
            JSONObject rel = (JSONObject) obj;
            parseRelation(rel);
        }
    }

    private static void parseEntity(String name, JSONObject ents) {
        JSONObject obj = (JSONObject) ents.get(name);

        // the parent must be parsed first so its attributes can be inherited
        String parentName = (String) obj.get("parent");
        // A parent that is not yet parsed is parsed now by recursion, so a chain of C under B
        // under A builds A, then B, then C.
        ModelEntity parent = parentName != null ? entityMap.get(ModelIndex.PREFIX + parentName) : null;
        if (parentName != null && parent == null) {
            parseEntity(parentName, ents);
            parent = entityMap.get(ModelIndex.PREFIX + parentName);
        }

        String key = (String) obj.get("key");
        String comment = (String) obj.get("comment");
        // Both flags depend only on whether the key is present, so "abstract": false still marks
        // the entity abstract.
        boolean abstr = obj.containsKey("abstract");
        boolean user = obj.containsKey("user");

        List<List<String>> uniques = null;
        if (obj.containsKey("unique")) {
            uniques = (List<List<String>>) obj.get("unique");
        }

        JSONArray attrbs = (JSONArray) obj.get("attributes");
        ModelEntity ent = new ModelEntity(name, comment, key, abstr, user, parent, uniques);

        if (user) {
            ModelIndex.USER = ent;
        }

        if (attrbs != null) {
            for (Object attrb : attrbs) {
                JSONObject attrbObj = (JSONObject) attrb;

                String attrbName = (String) attrbObj.get("name");
                String type = (String) attrbObj.get("type");
                String defaultVal = null;
                // Defaults apply when a key is absent: size -1, not nullable, not unique, no
                // default value and no value list; size and both booleans are read through
                // toString, so both numbers and strings are accepted.
                int size = -1;
                boolean nullable = false;
                boolean unique = false;
                String[] values = null;

                if (attrbObj.containsKey("size")) {
                    size = Integer.parseInt(attrbObj.get("size").toString());
                }
                if (attrbObj.containsKey("nullable")) {
                    nullable = Boolean.parseBoolean(attrbObj.get("nullable").toString());
                }
                if (attrbObj.containsKey("unique")) {
                    unique = Boolean.parseBoolean(attrbObj.get("unique").toString());
                }
                if (attrbObj.containsKey("default")) {
                    defaultVal = attrbObj.get("default").toString();
                }
                if (attrbObj.containsKey("values")) {
                    values = ((List<String>) attrbObj.get("values")).toArray(new String[0]);
                }

                ModelAttribute attribute = new ModelAttribute(attrbName, ent, type, size, nullable, unique, values, defaultVal);

                ent.addAttribute(attribute);
            }
        }

        // Inherited attributes are appended after the entity's own, one ancestor at a time; each
        // ancestor's list already holds its own inherited attributes, so only those owned by that
        // ancestor are taken. With A(a1), B extending A (b1) and C extending B (c1), C ends up
        // ordered [c1, b1, a1].
        while (parent != null) {
            List<ModelAttribute> parentAttrbs = parent.getAttributes();
            for (ModelAttribute attrb : parentAttrbs) {
                if (attrb.owner.prefixedName.equals(parent.prefixedName)) {
                    ent.addAttribute(attrb);
                }
            }
            parent = parent.parent;
        }

        entities.add(ent);
        entityMap.put(ent.prefixedName, ent);
    }

    private static void parseRelation(JSONObject obj) {
       
        String from = ModelIndex.PREFIX+obj.get("from");
        String to = ModelIndex.PREFIX+obj.get("to");

        ModelEntity fromNode = entityMap.get(from);
        ModelEntity toNode = entityMap.get(to);

        // Both ends must name entities that were parsed; otherwise parsing stops with a
        // PersistenceException.
        if(fromNode == null) {
            throw new PersistenceException(ModelIndex.class.getSimpleName() + " - WARNING: Missing entity class - " + from);
        }
        if(toNode == null) {
            throw new PersistenceException(ModelIndex.class.getSimpleName() + " - WARNING: Missing entity class - " + to);
        }

        // The relation as written is always stored, even between abstract entities; getRelations
        // later ignores it when an end is abstract, and the concrete copies below point back to it
        // as their parent.
        ModelRelation relation = createRelation(null, fromNode, obj, toNode);
        
        // relations on abstract entities are expanded to their concrete leaves
        if(fromNode.abstr) {
            Collection<ModelEntity> fromLeaves = getLeaves(fromNode);
            for(ModelEntity fromLeaf : fromLeaves) {
                // When both ends are abstract, every pair of leaves gets a copy, so 2 from-leaves
                // and 3 to-leaves give 6 copies plus the abstract original.
                if(toNode.abstr) {
                    Collection<ModelEntity> toLeaves = getLeaves(toNode);
                    for(ModelEntity toLeaf : toLeaves) {
                        createRelation(relation, fromLeaf, obj, toLeaf);
                    }
                } else {
                    createRelation(relation, fromLeaf, obj, toNode);
                }
            }
        } else if(toNode.abstr) {
            Collection<ModelEntity> toLeaves = getLeaves(toNode);
            for(ModelEntity toLeaf : toLeaves) {
                createRelation(relation, fromNode, obj, toLeaf);
            }
        }
    }
    
    private static ModelRelation createRelation(ModelRelation parent, ModelEntity from, JSONObject obj, ModelEntity to) {
        String shortName = (String) obj.get("name");
        String comment = (String) obj.get("comment");
        String fromRole = (String) obj.get("fromRole");
        String toRole = (String) obj.get("toRole");
        
        String longName = from.prefixedName + shortName + to.prefixedName;
        
        String card = (String) obj.get("cardinality");
        // The cardinality text must match a RelationType constant name exactly, or valueOf throws.
        ModelRelation.RelationType type = ModelRelation.RelationType.valueOf(card);

        boolean ordered = obj.containsKey("ordered");
        // Copies inherit the creator flag from the relation they were expanded from.
        boolean creator = obj.containsKey("creator") || (parent != null && parent.isCreator());
        // Many-to-many relations are always nullable; other kinds are nullable only when the
        // nullable value prints as "true", so a missing key gives false.
        boolean nullable = !(type == ModelRelation.RelationType.ManyToMany) ? String.valueOf(obj.get("nullable")).equals("true") : true;

        ModelRelation rel = new ModelRelation(parent, shortName, comment, from, fromRole, to, toRole, type, ordered, nullable, creator);
        // A second relation with the same long name replaces the map entry, while the list keeps
        // both.
        relations.add(rel);
        relationMap.put(longName, rel);
        return rel;
    }


}
