<#assign card = "M1">
<#include "rel_cls.inc">
