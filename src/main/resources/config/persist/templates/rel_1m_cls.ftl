<#assign card = "1M">
<#include "rel_cls.inc">
