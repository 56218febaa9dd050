/*
 * Defines a closed set of three vendor constants, including NONE.
 */
package me.raid.hardwarediagnose.install

enum class VendorType {
    MT,
    SABAO,
    NONE
}
