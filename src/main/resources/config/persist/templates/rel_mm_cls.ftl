<#assign card = "MM">
<#include "rel_cls.inc">
