/**
 * ${name}: copies the entity's fields from a service answer.
 */
function ${name}(response) {
<#list fields as field>
    this.${field} = response.${field};
</#list>
}
