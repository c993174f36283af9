<#include "svc.inc">
/**
 * ${comment}
 * Each function hands the service name, the method name and the arguments
 * to persistTransport(service, method, args, callback), which the hosting
 * page supplies.
 */
var ${name}Service = {
<#list methods as method>
    ${method.name}: function (ssid<#list method.params as param>, ${param.name}</#list>, callback) {
        return persistTransport("${name}Service", "${method.name}", [ssid<#list method.params as param>, ${param.name}</#list>], callback);
    }<#if method_has_next>,</#if>
</#list>
};
