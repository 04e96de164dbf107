package com.example.solarapp.data.model

/**
 * representa cómo un trabajador se relaciona con un employer en un país específico.
 *
 * Preguntas que responde:
 * - ¿Qué labor article se usa?
 * - ¿Qué texto literal aplica (selección + override manual)?
 * - ¿Qué puesto de trabajo se usa (seleccionado / override)?
 * - ¿cómo definimos los campos clave (jobRole y laborArticle)?
 * - ¿cuáles son los campos de complemento? (journeyDistribution, etc)
 *
 * Con es información se podrá hacer el cálculo de la nómina
 */
data class ContractualConditions(

    val id: String,

    val userId: String,

    //Employer
    val employerId: String?,

    val countryCode: String,

    // ========================
    // LABOR CONTEXT
    // ========================

    val selectedJobRoleId: String?, // id del jobRoleConfig
    val selectedJobRoleName: String?,
    val manualJobRoleName: String?,
    // resolved final job role name
    val finalJobRoleName: String,

    // selected labor article
    val selectedLaborArticleId: String?, // id del articulo
    val selectedLaborArticleCode: String?,
    val selectedLaborArticleLabel: String?,

    // free text (for custom contracts or unknown cases)
    val manualLaborArticleText: String?,

    // resolved final labor article text
    val finalLaborArticleText: String,

    // ========================
    // JOURNEY CONFIG
    // ========================
    // contractual config
    val journeyDistribution: JourneyDistributionConfig,

    // ========================
    // ALLOWANCES & FIXED AMOUNTS
    // ========================
    //for dietas and other fixed amounts
    // if zero is explicit, if null is not configured
    val agreedDailyAllowanceAmount: Long?,
    val agreedDailyAllowanceLabel: String?,
    val currencyCode: String,

    // ========================
    // AUDIT
    // ========================
    val createdAt: Long,
    val updatedAt: Long

) {
    /**
     * These helpers read no instance state, so final values can be derived before construction.
     */
    companion object {

        /**
         * The manual name wins over the selected one. Blank strings count as absent, so
         * ("Electricista", " ") yields "Electricista". When neither is usable it returns "" rather
         * than null, which matches the non-null finalJobRoleName.
         */
        fun resolveFinalJobRoleName(
            selectedJobRoleName: String?,
            manualJobRoleName: String?
        ): String {
            return manualJobRoleName
                ?.takeIf { it.isNotBlank() }
                ?: selectedJobRoleName
                    ?.takeIf { it.isNotBlank() }
                ?: ""
        }

        fun resolveFinalLaborArticleText(
            selectedLaborArticleLabel: String?,
            selectedLaborArticleCode: String?,
            manualLaborArticleText: String?
        ): String {
            // The order is manual text, then label, then code, and each is skipped when null or
            // blank. Example: (null, "", "Art. 12") gives "Art. 12". When all are absent it gives
            // "", keeping finalLaborArticleText non-null.
            return manualLaborArticleText
                ?.takeIf { it.isNotBlank() }
                ?: selectedLaborArticleLabel
                    ?.takeIf { it.isNotBlank() }
                ?: selectedLaborArticleCode
                    ?.takeIf { it.isNotBlank() }
                ?: ""
        }
    }
}
