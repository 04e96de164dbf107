/*
 * Holds a fixed, in-memory catalog of country settings for reports. Chile is the only entry with
 * job roles and a labor article, and that article carries its work rules. Every other country
 * comes from genericCountry, with no articles or roles. The full list is sorted by country name,
 * and byCountryCode finds an entry by code regardless of case.
 */
package com.example.solarapp.data.reportes

import com.example.solarapp.data.model.CountryConfig
import com.example.solarapp.data.model.JobRoleConfig
import com.example.solarapp.data.model.LaborArticleConfig
import com.example.solarapp.data.model.WorkRulesConfig

object CountryConfigCatalog {
    const val CHILE_COUNTRY_CODE = "CL"

    /**
     * Ids here are what LaborArticleConfig.appliesToJobRoleIds refers to, so renaming one breaks that link.
     */
    val chileJobRoles = listOf(
        JobRoleConfig("conductor_profesional_carga_pesada", "Conductor profesional carga pesada", CHILE_COUNTRY_CODE, true, true),
        JobRoleConfig("conductor_profesional_buses", "Conductor profesional buses", CHILE_COUNTRY_CODE, true, true),
        JobRoleConfig("operador_maquinaria", "Operador de maquinaria", CHILE_COUNTRY_CODE, true, true),
        JobRoleConfig("operador_tren", "Operador de tren", CHILE_COUNTRY_CODE, true, true),
        JobRoleConfig("conductor_carga_ligera", "Conductor carga ligera", CHILE_COUNTRY_CODE, true, true)
    )

    /**
     * The arguments are positional, so their meaning follows WorkRulesConfig's parameter order.
     * Reordering same-typed parameters there would change these rules with no compile error.
     */
    val chileArt25BisRules = WorkRulesConfig(
        180.0,
        21,
        null,
        5.0,
        2.0,
        24.0,
        8.0,
        null,
        true,
        true,
        true
    )

    /**
     * This is the only article in the catalog. Its appliesToJobRoleIds entry must match an id in
     * chileJobRoles, or the article links to no role.
     */
    val chileLaborArticles = listOf(
        LaborArticleConfig(
            id = "cl_art_25_bis_carga_interurbana",
            countryCode = CHILE_COUNTRY_CODE,
            articleCode = "Art. 25 bis",
            articleLabel = "Conductor de transporte de carga interurbana",
            description = "Jornada especial configurable para conductores de transporte de carga de larga distancia.",
            appliesToJobRoleIds = listOf("conductor_profesional_carga_pesada"),
            workRules = chileArt25BisRules,
            isActive = true
        )
    )

    /**
     * The same instance is placed in defaults, so chile and byCountryCode("CL") return the same
     * object.
     */
    val chile = CountryConfig(
        countryCode = CHILE_COUNTRY_CODE,
        countryName = "Chile",
        locale = "es-CL",
        currencyCode = "CLP",
        currencySymbol = "$",
        decimalSeparator = ",",
        thousandSeparator = ".",
        laborArticles = chileLaborArticles,
        jobRoles = chileJobRoles
    )

    /**
     * Countries built here have empty laborArticles and jobRoles, so they carry no work rules.
     * They share comma decimals and dot thousands separators.
     */
    private fun genericCountry(
        code: String,
        name: String,
        locale: String,
        currencyCode: String,
        currencySymbol: String
    ) = CountryConfig(
        countryCode = code,
        countryName = name,
        locale = locale,
        currencyCode = currencyCode,
        currencySymbol = currencySymbol,
        decimalSeparator = ",",
        thousandSeparator = ".",
        laborArticles = emptyList(),
        jobRoles = emptyList()
    )

    /**
     * Because of sortedBy, the order of this literal does not matter: Chile lands between Brasil
     * and Colombia. Currency codes and symbols repeat (USD for EC, SV and PR; Bs for BO and VE),
     * so only countryCode identifies an entry.
     */
    val defaults: List<CountryConfig> = listOf(
        genericCountry("AR", "Argentina", "es-AR", "ARS", "$"),
        genericCountry("BO", "Bolivia", "es-BO", "BOB", "Bs"),
        genericCountry("BR", "Brasil", "pt-BR", "BRL", "R$"),
        chile,
        genericCountry("CO", "Colombia", "es-CO", "COP", "$"),
        genericCountry("CR", "Costa Rica", "es-CR", "CRC", "₡"),
        genericCountry("CU", "Cuba", "es-CU", "CUP", "$"),
        genericCountry("DO", "Republica Dominicana", "es-DO", "DOP", "RD$"),
        genericCountry("EC", "Ecuador", "es-EC", "USD", "US$"),
        genericCountry("SV", "El Salvador", "es-SV", "USD", "US$"),
        genericCountry("GT", "Guatemala", "es-GT", "GTQ", "Q"),
        genericCountry("HT", "Haiti", "fr-HT", "HTG", "G"),
        genericCountry("HN", "Honduras", "es-HN", "HNL", "L"),
        genericCountry("MX", "Mexico", "es-MX", "MXN", "$"),
        genericCountry("NI", "Nicaragua", "es-NI", "NIO", "C$"),
        genericCountry("PA", "Panama", "es-PA", "PAB", "B/."),
        genericCountry("PY", "Paraguay", "es-PY", "PYG", "₲"),
        genericCountry("PE", "Peru", "es-PE", "PEN", "S/"),
        genericCountry("PR", "Puerto Rico", "es-PR", "USD", "US$"),
        genericCountry("UY", "Uruguay", "es-UY", "UYU", "\$U"),
        genericCountry("VE", "Venezuela", "es-VE", "VES", "Bs")
    ).sortedBy { it.countryName }

    /**
     * Matching ignores case, so "cl" finds Chile. An unknown code returns null.
     */
    fun byCountryCode(countryCode: String): CountryConfig? =
        defaults.firstOrNull { it.countryCode.equals(countryCode, ignoreCase = true) }
}
