package me.raid.hardwarediagnose.install

/**
 * The declaration order fixes each entry's ordinal, so add new entries at the end.
 */
enum class BusinessType {
    RETAIL, //零售
    FASTFOOD, //餐饮
    CLOTHING, //服装
    NONE
}
