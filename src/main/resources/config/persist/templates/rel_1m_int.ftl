<#assign card = "1M">
<#include "rel_int.inc">
