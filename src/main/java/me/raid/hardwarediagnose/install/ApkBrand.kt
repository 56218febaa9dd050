package me.raid.hardwarediagnose.install

/**
 * The declaration order fixes each entry's ordinal, so add new entries at the end.
 * [code] is the brand the install record sends; NONE is never sent (the record carries null).
 */
enum class ApkBrand(val code: String) {
    /**
     * Each code is the entry name in lower case. For example, CASHCOW maps to "cashcow".
     */
    LQK("lqk"), //来钱快
    LINNUO("linnuo"), //林诺
    ZHENZHU("zhenzhu"), //珍珠
    LIGHTSBLUE("lightsblue"), //科闪
    CASHCOW("cashcow"), //CashCow
    NONE("none")
}
