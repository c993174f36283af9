<#assign card = "11">
<#include "rel_int.inc">
