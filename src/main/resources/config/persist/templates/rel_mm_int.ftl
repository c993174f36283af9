<#assign card = "MM">
<#include "rel_int.inc">
