/*
 * Compares a worker's contractual expectations for a period with what was observed and produces a
 * report. The caller first gets observed metrics from the injected source and resolves work rules
 * from the contract and country config, then passes both to calculateComparison. That method runs
 * the rest and financial calculations and merges their warnings into one status. The private
 * helpers at the bottom turn a journey distribution into a WorkRulesConfig and lay it over rules
 * from a labor article.
 */
package com.example.solarapp.data.reportes

import com.example.solarapp.data.model.ContractualConditions
import com.example.solarapp.data.model.CountryConfig
import com.example.solarapp.data.model.FinancialReportSummary
import com.example.solarapp.data.model.JourneyDistributionConfig
import com.example.solarapp.data.model.PeriodObservedMetrics
import com.example.solarapp.data.model.ReportCalculationStatus
import com.example.solarapp.data.model.ReportComparisonResult
import com.example.solarapp.data.model.RestCalculationResult
import com.example.solarapp.data.model.WorkRulesConfig
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * The metrics source is the only state, fixed at construction, and only buildObservedMetrics uses
 * it; all other methods depend only on their arguments.
 */
class ReportCalculationService(
    private val observedMetricsSource: PeriodObservedMetricsSource = EmptyPeriodObservedMetricsSource()
) {
    fun buildObservedMetrics(
        userId: String,
        periodStart: Long,
        periodEnd: Long,
        employerId: String? = null
    ): PeriodObservedMetrics {
        // Passes the arguments through to the source by name, so the source receives employerId
        // even though it is the last parameter here.
        return observedMetricsSource.buildObservedMetrics(
            userId = userId,
            employerId = employerId,
            periodStart = periodStart,
            periodEnd = periodEnd
        )
    }

    fun resolveWorkRules(
        contractualConditions: ContractualConditions?,
        countryConfig: CountryConfig?
    ): WorkRulesConfig? {
        // A labor article is used only if it is active, its id equals the contract's selected id,
        // and its country code matches the contract's, ignoring case; otherwise articleRules is
        // null.
        val articleRules = contractualConditions?.let { conditions ->
            countryConfig?.laborArticles
                ?.firstOrNull { article ->
                    article.isActive &&
                        article.id == conditions.selectedLaborArticleId &&
                        article.countryCode.equals(conditions.countryCode, ignoreCase = true)
                }
                ?.workRules
        }
        // The result is null only when no matching article exists and the journey distribution is
        // absent or has every field null; journey values take precedence over article values field
        // by field.
        return mergeWithJourney(articleRules, contractualConditions?.journeyDistribution)
            ?: contractualConditions?.journeyDistribution?.toWorkRulesConfig()
    }

    fun calculateComparison(
        contractualConditions: ContractualConditions?,
        observedMetrics: PeriodObservedMetrics,
        workRules: WorkRulesConfig?
    ): ReportComparisonResult {
        // Warnings are collected from every step and de-duplicated at the end, so identical
        // messages from different steps appear once.
        val warnings = mutableListOf<String>()

        if (!observedMetrics.hasObservedRecords()) {
            warnings += "No existen registros observados para el periodo consultado."
        }
        if (contractualConditions == null) {
            warnings += "Faltan condiciones contractuales registradas."
        }
        if (workRules == null) {
            warnings += "Faltan reglas laborales configurables para calcular bases contractuales completas."
        }

        // Each expected figure prefers the contract's journey distribution and falls back to the
        // resolved rules. Labor hours try totalWorkHours, then monthlyHours, then
        // monthlyWorkHours.
        val workDaysExpected = contractualConditions?.journeyDistribution?.workDaysInPeriod
            ?: workRules?.minimumWorkDaysInPeriod
        val laborHoursExpected = contractualConditions?.journeyDistribution?.totalWorkHours
            ?: contractualConditions?.journeyDistribution?.monthlyHours
            ?: workRules?.monthlyWorkHours
        val waitingHoursExpected = contractualConditions?.journeyDistribution?.maxWaitingHours
            ?: workRules?.maxWaitingHoursInPeriod

        val restResult = calculateExpectedRest(contractualConditions, observedMetrics, workRules)
        // Rest warnings feed into the status below, so a period with any driving hours cannot
        // reach COMPLETE.
        warnings += restResult.calculationWarnings

        val financial = calculateFinancialSummary(contractualConditions, observedMetrics, workRules)
        // This check mirrors the condition under which calculateFinancialSummary falls back to a
        // zero allowance, except that it does not test for a non-positive reference.
        if (contractualConditions?.agreedDailyAllowanceAmount != null && workRules?.resolvedDailyReferenceHours() == null) {
            warnings += "No se calculo viatico generado: falta jornada diaria referencial."
        }

        // The first matching branch wins: a missing contract hides both missing records and
        // missing rules, and PARTIAL_DATA applies only when all three inputs exist but some
        // warning was raised.
        val status = when {
            contractualConditions == null -> ReportCalculationStatus.MISSING_CONTRACTUAL_CONDITIONS
            !observedMetrics.hasObservedRecords() -> ReportCalculationStatus.NO_OBSERVED_RECORDS
            workRules == null -> ReportCalculationStatus.MISSING_WORK_RULES
            warnings.isNotEmpty() -> ReportCalculationStatus.PARTIAL_DATA
            else -> ReportCalculationStatus.COMPLETE
        }

        // Each difference is observed minus expected, so a positive value means more was observed
        // than expected; a difference is null whenever its expected value is null.
        return ReportComparisonResult(
            periodStart = observedMetrics.periodStart,
            periodEnd = observedMetrics.periodEnd,
            contractualConditionsId = contractualConditions?.id,
            laborArticleText = contractualConditions?.finalLaborArticleText,
            jobRoleText = contractualConditions?.finalJobRoleName,
            expectedWorkDays = workDaysExpected,
            observedWorkDays = observedMetrics.effectiveWorkDays,
            workDaysDifference = workDaysExpected?.let { observedMetrics.effectiveWorkDays - it },
            expectedLaborHours = laborHoursExpected,
            observedLaborHours = observedMetrics.laborHours,
            laborHoursDifference = laborHoursExpected?.let { observedMetrics.laborHours - it },
            expectedWaitingHours = waitingHoursExpected,
            observedWaitingHours = observedMetrics.waitingHours,
            waitingHoursDifference = waitingHoursExpected?.let { observedMetrics.waitingHours - it },
            expectedRestHours = restResult.expectedTotalRestWithoutDoubleCounting,
            observedRestHours = observedMetrics.restObservedHours,
            restHoursDifference = restResult.restDifference,
            expectedDrivingRestHours = restResult.expectedRestAfterContinuousDriving?.plus(restResult.expectedProportionalDrivingRest ?: 0.0),
            observedDrivingRestHours = observedMetrics.restObservedHours,
            drivingRestDifference = restResult.expectedRestAfterContinuousDriving?.let { expected ->
                observedMetrics.restObservedHours - (expected + (restResult.expectedProportionalDrivingRest ?: 0.0))
            },
            financialSummary = financial,
            calculationStatus = status,
            warnings = warnings.distinct()
        )
    }

    /**
     * Works even without a contract or rules, in which case the generated allowance is zero.
     */
    fun calculateFinancialSummary(
        contractualConditions: ContractualConditions?,
        observedMetrics: PeriodObservedMetrics,
        workRules: WorkRulesConfig?
    ): FinancialReportSummary {
        val referenceHours = workRules?.resolvedDailyReferenceHours()
        val agreedDailyAllowanceAmount = contractualConditions?.agreedDailyAllowanceAmount
        // Scales the agreed daily allowance to an hourly rate and applies it to observed labor
        // hours. Example: 20000 agreed, 8 reference hours and 45 labor hours give 2500 per hour,
        // which is 112500. A missing or non-positive reference yields 0, which also avoids
        // dividing by zero.
        val generatedAllowanceAmount = if (agreedDailyAllowanceAmount != null && referenceHours != null && referenceHours > 0.0) {
            ((agreedDailyAllowanceAmount / referenceHours) * observedMetrics.laborHours).roundToLong()
        } else {
            0L
        }
        // The balance is assignment minus expenses, and the difference is generated allowance
        // minus allowance received. A positive difference means less was received than was
        // generated.
        val operationalBalanceAmount = observedMetrics.assignmentAmount - observedMetrics.expensesAmount
        val financialDifferenceAmount = generatedAllowanceAmount - observedMetrics.allowanceReceivedAmount

        return FinancialReportSummary(
            assignmentAmount = observedMetrics.assignmentAmount,
            expensesAmount = observedMetrics.expensesAmount,
            agreedDailyAllowanceAmount = agreedDailyAllowanceAmount,
            generatedAllowanceAmount = generatedAllowanceAmount,
            allowanceReceivedAmount = observedMetrics.allowanceReceivedAmount,
            operationalBalance = operationalBalanceAmount,
            financialDifference = financialDifferenceAmount,
            currencyCode = contractualConditions?.currencyCode ?: "CLP"
        )
    }

    /**
     * Computes three independent rest bases and takes the largest as the expected total. Missing
     * inputs make a base null rather than zero.
     */
    fun calculateExpectedRest(
        contractualConditions: ContractualConditions?,
        observedMetrics: PeriodObservedMetrics,
        workRules: WorkRulesConfig?
    ): RestCalculationResult {
        val warnings = mutableListOf<String>()
        if (contractualConditions == null) {
            warnings += "No se calculo descanso esperado: faltan condiciones contractuales."
        }
        // A non-null rule set with restCalculationEnabled false still has its rest values applied
        // below; only the warning reflects the flag.
        if (workRules == null || !workRules.restCalculationEnabled) {
            warnings += "No se calculo descanso esperado completo: faltan reglas de descanso activas."
        }

        // Zero or negative work days become null, so the daily rest base is left out rather than
        // reported as zero.
        val workDays = observedMetrics.effectiveWorkDays.takeIf { it > 0 }
        val continuousWithin24h = workRules?.continuousRestWithin24hHours?.let { restHours ->
            workDays?.times(restHours)
        }
        val restAfterDriving = workRules?.let { rules ->
            val maxDriving = rules.maxContinuousDrivingHours
            val restAfterHours = rules.restAfterContinuousDrivingHours
            if (maxDriving != null && restAfterHours != null && maxDriving > 0.0) {
                // One rest block is earned per full driving interval. Example: 10 driving hours
                // with a 4 hour maximum and 0.5 hours of rest gives floor(2.5) × 0.5 = 1.0 hour.
                floor(observedMetrics.drivingHours / maxDriving) * restAfterHours
            } else {
                null
            }
        }
        val proportionalRest = workRules?.let { rules ->
            val maxDriving = rules.maxContinuousDrivingHours
            val rate = rules.proportionalRestMinutesPerDrivenHour
            if (maxDriving != null && rate != null && maxDriving > 0.0) {
                // Rest for the leftover partial interval, converted from minutes. Continuing the
                // example, 10 % 4 = 2 hours at 15 minutes per hour gives 30 minutes, or 0.5 hours.
                val remaining = observedMetrics.drivingHours % maxDriving
                (remaining * rate) / 60.0
            } else {
                null
            }
        }
        // Adds both driving parts, 1.0 + 0.5 = 1.5 in the example. A zero sum becomes null, so it
        // is dropped from the anchors and also triggers the missing-rules warning below when
        // driving hours are positive.
        val drivingRestTotal = listOfNotNull(restAfterDriving, proportionalRest)
            .sum()
            .takeIf { it > 0.0 }
        // The larger of the daily and driving rest bases, so overlapping rest is not counted twice.
        val anchors = listOfNotNull(continuousWithin24h, drivingRestTotal)
        // In the example with 5 work days and 10 hours of daily rest, the anchors are 50 and 1.5,
        // so 50 is expected. The value is null when both bases are null.
        val noDoubleCount = anchors.maxOrNull()

        if (observedMetrics.drivingHours > 0.0 && drivingRestTotal == null) {
            warnings += "No se calculo descanso por conduccion: faltan reglas configurables."
        }
        // This warning is added on every period with positive driving hours, whatever rules are
        // configured.
        if (observedMetrics.drivingHours > 0.0) {
            warnings += "Calculo de descanso por conduccion es parcial: no existen bloques continuos de conduccion suficientes para auditar doble conteo."
        }

        return RestCalculationResult(
            expectedContinuousRestWithin24h = continuousWithin24h,
            expectedRestAfterContinuousDriving = restAfterDriving,
            expectedProportionalDrivingRest = proportionalRest,
            expectedTotalRestWithoutDoubleCounting = noDoubleCount,
            observedRestHours = observedMetrics.restObservedHours,
            restDifference = noDoubleCount?.let { observedMetrics.restObservedHours - it },
            calculationWarnings = warnings.distinct()
        )
    }
}

/**
 * Journey values override the article's values field by field. dailyReferenceHours is always
 * cleared, and the base's enable flags are kept unchanged by copy.
 */
private fun mergeWithJourney(
    base: WorkRulesConfig?,
    journey: JourneyDistributionConfig?
): WorkRulesConfig? {
    val journeyRules = journey?.toWorkRulesConfig()
    return when {
        // If only one side exists, it is returned as is, with no merging.
        base == null -> journeyRules
        journeyRules == null -> base
        else -> base.copy(
            monthlyWorkHours = journeyRules.monthlyWorkHours ?: base.monthlyWorkHours,
            minimumWorkDaysInPeriod = journeyRules.minimumWorkDaysInPeriod ?: base.minimumWorkDaysInPeriod,
            dailyReferenceHours = null,
            maxContinuousDrivingHours = journeyRules.maxContinuousDrivingHours ?: base.maxContinuousDrivingHours,
            restAfterContinuousDrivingHours = journeyRules.restAfterContinuousDrivingHours ?: base.restAfterContinuousDrivingHours,
            proportionalRestMinutesPerDrivenHour = journeyRules.proportionalRestMinutesPerDrivenHour ?: base.proportionalRestMinutesPerDrivenHour,
            continuousRestWithin24hHours = journeyRules.continuousRestWithin24hHours ?: base.continuousRestWithin24hHours,
            maxWaitingHoursInPeriod = journeyRules.maxWaitingHoursInPeriod ?: base.maxWaitingHoursInPeriod
        )
    }
}

private fun JourneyDistributionConfig.toWorkRulesConfig(): WorkRulesConfig? {
    // Returns null when every journey field is null, so an empty journey does not count as
    // configured rules.
    val hasAnyValue = monthlyHours != null ||
        workDaysInPeriod != null ||
        totalWorkHours != null ||
        maxWaitingHours != null ||
        maxContinuousDrivingHours != null ||
        restAfterContinuousDrivingHours != null ||
        continuousRestWithin24hHours != null ||
        proportionalRestMinutesPerDrivenHour != null

    return if (!hasAnyValue) {
        null
    } else {
        // totalWorkHours is preferred over monthlyHours. The enable flags are true only when a
        // related value exists: rest when any of the four rest or driving values is present,
        // waiting when maxWaitingHours is present, and driving when maxContinuousDrivingHours is
        // present.
        WorkRulesConfig(
            monthlyWorkHours = totalWorkHours ?: monthlyHours,
            minimumWorkDaysInPeriod = workDaysInPeriod,
            dailyReferenceHours = null,
            maxContinuousDrivingHours = maxContinuousDrivingHours,
            restAfterContinuousDrivingHours = restAfterContinuousDrivingHours,
            proportionalRestMinutesPerDrivenHour = proportionalRestMinutesPerDrivenHour,
            continuousRestWithin24hHours = continuousRestWithin24hHours,
            maxWaitingHoursInPeriod = maxWaitingHours,
            restCalculationEnabled = maxContinuousDrivingHours != null ||
                restAfterContinuousDrivingHours != null ||
                continuousRestWithin24hHours != null ||
                proportionalRestMinutesPerDrivenHour != null,
            waitingCalculationEnabled = maxWaitingHours != null,
            drivingCalculationEnabled = maxContinuousDrivingHours != null
        )
    }
}
