<#assign card = "M1">
<#include "rel_int.inc">
