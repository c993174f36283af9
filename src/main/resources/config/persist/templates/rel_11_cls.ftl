<#assign card = "11">
<#include "rel_cls.inc">
