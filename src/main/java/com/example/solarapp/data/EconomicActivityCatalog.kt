/*
 * Holds the fixed list that resolveEconomicActivity and bestMatchFor search by default. Each entry
 * pairs an id with a display name and a list of search aliases.
 */
package com.example.solarapp.data

/**
 * Names and aliases are written lowercase without accents. Matching ignores case but not accents,
 * so input with accents will not match these entries.
 */
object EconomicActivityCatalog {

    /**
     * List order decides ties, because every lookup uses firstOrNull. For example,
     * bestMatchFor("comercio") finds no exact name or alias, and the first partial hit is Comercio
     * mayorista, ahead of Comercio minorista. Stage order also matters: bestMatchFor("gas")
     * returns Combustibles through its exact alias "gas", even though Alimentacion appears earlier
     * and would win a partial match through "gastronomia". Short aliases such as "ti" and "cd"
     * appear inside many other words. This makes resolveEconomicActivity("ti") return null,
     * because partial matches exist.
     */
    val activities = listOf(
        EconomicActivity(
            id = "transporte_carga_logistica",
            name = "Transporte de carga por carretera y logistica",
            aliases = listOf("transporte de carga", "logistica", "camiones", "carga carretera")
        ),
        EconomicActivity("transporte_pasajeros", "Transporte de pasajeros", aliases = listOf("buses", "taxibus", "transporte publico")),
        EconomicActivity("transporte_escolar", "Transporte escolar", aliases = listOf("escolar", "furgon escolar")),
        EconomicActivity("retail", "Retail", aliases = listOf("supermercados", "tiendas", "grandes tiendas")),
        EconomicActivity("mineria", "Mineria", aliases = listOf("faena minera", "servicios mineros")),
        EconomicActivity("construccion", "Construccion", aliases = listOf("obras", "inmobiliaria", "ingenieria y construccion")),
        EconomicActivity("telecomunicaciones", "Telecomunicaciones", aliases = listOf("telefonia", "internet", "fibra optica")),
        EconomicActivity("energia", "Energia", aliases = listOf("electricidad", "generacion", "transmision electrica")),
        EconomicActivity("salud", "Salud", aliases = listOf("clinicas", "hospitales", "servicios medicos")),
        EconomicActivity("educacion", "Educacion", aliases = listOf("colegios", "institutos", "universidades")),
        EconomicActivity("manufactura", "Manufactura", aliases = listOf("industria manufacturera", "fabricacion")),
        EconomicActivity("alimentacion", "Alimentacion", aliases = listOf("alimentos y bebidas", "gastronomia", "casino", "restaurantes")),
        EconomicActivity("agricultura", "Agricultura", aliases = listOf("agroindustria", "campo", "fruticola")),
        EconomicActivity("forestal", "Forestal", aliases = listOf("madera", "celulosa")),
        EconomicActivity("pesca_acuicultura", "Pesca y acuicultura", aliases = listOf("salmonera", "pesquera", "acuicola")),
        EconomicActivity("servicios_industriales", "Servicios industriales", aliases = listOf("mantencion industrial", "aseo industrial", "outsourcing industrial")),
        EconomicActivity("seguridad_privada", "Seguridad privada", aliases = listOf("guardias", "vigilancia")),
        EconomicActivity("tecnologia_informatica", "Tecnologia e informatica", aliases = listOf("software", "ti", "soporte informatico")),
        EconomicActivity("servicios_financieros", "Servicios financieros", aliases = listOf("banca", "seguros", "finanzas")),
        EconomicActivity("comercio_mayorista", "Comercio mayorista", aliases = listOf("mayorista", "distribuidor mayorista")),
        EconomicActivity("comercio_minorista", "Comercio minorista", aliases = listOf("minorista", "comercio al detalle")),
        EconomicActivity("distribucion", "Distribucion", aliases = listOf("distribucion urbana", "reparto", "ultima milla", "courier")),
        EconomicActivity("bodegaje_centros_distribucion", "Bodegaje y centros de distribucion", aliases = listOf("bodega", "centro de distribucion", "cd")),
        EconomicActivity("servicios_publicos", "Servicios publicos", aliases = listOf("municipalidad", "estado", "sector publico")),
        EconomicActivity("combustibles", "Combustibles", aliases = listOf("estaciones de servicio", "petroleo", "gas")),
        EconomicActivity("servicios_portuarios", "Servicios portuarios", aliases = listOf("puerto", "terminal portuario", "naviera"))
    )
}
