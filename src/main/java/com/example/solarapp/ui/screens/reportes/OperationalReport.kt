/*
 * OperationalReport holds one worker's reporting period as display-ready strings plus raw second
 * counters, and derives every summary from those values on each call. comparisonItems parses the
 * contract strings and the from/to dates, prorates the contract base through prorateContractBase,
 * and sets each executed counter against its limit. systemObservations turns those comparisons,
 * the parsed balance and the event list into text lines. toShareBody gathers the fields,
 * contractSummary and systemObservations into one plain-text message. Nothing is cached, so each
 * method call recomputes its result from the current field values.
 */
package com.example.solarapp.ui.screens.reportes

import com.example.solarapp.data.reportes.prorateContractBase
import com.example.solarapp.ui.screens.turno.formatDuration
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Amounts such as assignedAmount, turnExpenses and finalBalance are kept as strings. Only a plain
 * integer string is read as a number; any other text counts as zero in hasData and the balance
 * methods. The second counters are used as they are.
 */
data class OperationalReport(
    val fromLabel: String,
    val toLabel: String,
    val periodLabel: String,
    val generatedAt: String,
    val reportId: String,
    val verificationCode: String,
    val employerName: String,
    val employerRut: String,
    val employerAddress: String,
    val employerEmail: String,
    val employerPhone: String,
    val employerActivity: String,
    val workerName: String,
    val workerSolarId: String,
    val workerEmail: String,
    val workerPhone: String,
    val workerRole: String,
    val contractDate: String,
    val contractIndustry: String,
    val contractType: String,
    val contractDistribution: String,
    val contractMonthlyHours: String,
    val contractPeriodDays: String,
    val contractTurnWorkDays: String,
    val contractTurnRestDays: String,
    val contractRestEveryHours: String,
    val contractMaxContinuousDrivingHours: String,
    val contractMaxDailyDrivingHours: String,
    val contractWaitingHours: String,
    val contractDrivingRestHours: String,
    val contractProportionalDrivingRestEnabled: Boolean,
    val contractProportionalDrivingRestMinutes: String,
    val contractRest24hHours: String,
    val seniorityLabel: String,
    val assignedAmount: String,
    val turnExpenses: String,
    val finalBalance: String,
    val balanceResultLabel: String,
    val viaticoTotal: String,
    val viaticoDetails: List<String>,
    val dailyViatico: String,
    val client: String,
    val documentLabel: String,
    val origin: String,
    val destination: String,
    val equipmentPlates: List<String>,
    val routeCount: Int,
    val routeDetails: List<String>,
    val assignmentDetails: List<String>,
    val expenseDetails: List<String>,
    val operationalEvents: List<String>,
    val chronology: List<ChronologyEvent>,
    val drivingSeconds: Long,
    val auxiliaresSeconds: Long,
    val waitSeconds: Long,
    val restSeconds: Long,
    val congestionSeconds: Long,
    val fuelSeconds: Long,
    val alerts: String,
    val detentions: String,
    val turnHistory: String,
    val indicatorDetails: List<IndicatorEvent>,
    val workDays: Int,
    val restDays: Int,
    val financialExpensesTotal: String,
    val viaticoBalance: String
) {
    // The period counts as empty only when nothing was recorded and both amounts are zero; a blank or
    // non-numeric amount counts as zero.
    fun hasData(): Boolean =
        totalIndicatorSeconds() > 0 ||
            indicatorDetails.isNotEmpty() ||
            operationalEvents.isNotEmpty() ||
            equipmentPlates.isNotEmpty() ||
            routeCount > 0 ||
            turnHistory.isNotBlank() ||
            (assignedAmount.toLongOrNull() ?: 0L) != 0L ||
            (turnExpenses.toLongOrNull() ?: 0L) != 0L

    // Congestion and fuel seconds are left out of this total. For example, 3600 driving, 600
    // auxiliares, 900 wait and 1800 rest give 6900 seconds.
    fun totalIndicatorSeconds(): Long = drivingSeconds + auxiliaresSeconds + waitSeconds + restSeconds

    // Keys must match exactly, with case counted, so "Conduccion" would not match "conduccion".
    fun detailsFor(key: String): List<IndicatorEvent> = indicatorDetails.filter { it.key == key }

    // Only driving and auxiliares count as labor time, and this is the figure set against the
    // contractual working hours. Wait and rest time are not included.
    fun laborSeconds(): Long = drivingSeconds + auxiliaresSeconds

    // Takes the longest single "conduccion" detail. Details of 3600 and 5400 seconds give 5400.
    // With no such details, the whole driving total stands in for the longest stretch.
    fun maxContinuousDrivingObservedSeconds(): Long =
        detailsFor("conduccion").maxOfOrNull { it.seconds } ?: drivingSeconds

    fun contractSummary(): String {
        // Cycle work days, cycle rest days and rest interval become null when blank and are then
        // dropped by filterNotNull. The other entries always appear, showing "Sin registro" when
        // their value does not parse. A rest interval that is present but does not parse is shown
        // as zero hours. The viatico is shown only when its parsed amount is above zero.
        val summary = listOf(
            "Cargo registrado: ${workerRole.cleanReportValue()}",
            "Articulo registrado: ${contractType.cleanReportValue()}",
            "Dias laborales registrados: ${contractPeriodDays.cleanReportValue()}",
            "Horas mensuales registradas: ${parseDecimalNumber(contractMonthlyHours)?.formatPdfHours() ?: "Sin registro"}",
            "Horas de espera reconocidas: ${parseDecimalNumber(contractWaitingHours)?.formatPdfHours() ?: "Sin registro"}",
            contractTurnWorkDays.takeIf { it.isNotBlank() }?.let { "Dias lab del ciclo: $it" },
            contractTurnRestDays.takeIf { it.isNotBlank() }?.let { "Dias descanso del ciclo: $it" },
            contractRestEveryHours.takeIf { it.isNotBlank() }?.let { "Descanso cada: ${(parseDecimalNumber(it) ?: 0.0).formatPdfHours()}" },
            "Viatico informado: ${parseMoneyAmount(dailyViatico).takeIf { it > 0 }?.let { it.roundToLong().formatCLP() } ?: "Sin registro"}",
            "Distribucion de jornada: ${contractDistribution.cleanReportValue()}"
        ).filterNotNull()
        // Joining with " | " keeps the summary on one line, so it fits the single "Condiciones
        // contractuales" line of the share body.
        return summary.joinToString(" | ")
    }

    // A blank or non-integer finalBalance gives 0, so both labels then report a balanced period.
    fun financialBalanceAmount(): Long = finalBalance.toLongOrNull() ?: 0L

    // A negative balance is money owed to the worker and is printed without its sign, so -15000
    // gives "$15000 a favor del trabajador". A positive balance is money still held.
    fun financialBalanceLabel(): String {
        val amount = financialBalanceAmount()
        return when {
            // The embedded "$" expression writes a literal dollar sign in front of the amount.
            amount < 0 -> "${"$"}${abs(amount)} a favor del trabajador"
            amount > 0 -> "${"$"}$amount disponible / por rendir"
            else -> "Periodo financiero cuadrado"
        }
    }

    // Uses the same sign rule as financialBalanceLabel, but returns a short result wording in
    // place of an amount.
    fun financialResultLabel(): String {
        val amount = financialBalanceAmount()
        return when {
            amount < 0 -> "Empresa adeuda al trabajador"
            amount > 0 -> "Saldo operativo positivo"
            else -> "Periodo financiero cuadrado"
        }
    }

    // Builds up to five items, always in the same order: labor hours, work days, expected rest,
    // continuous driving and waiting. An item is added only when its base value is present, and
    // for every item except rest that value must also be above zero. In every status test,
    // reaching the limit exactly counts as within the base.
    fun comparisonItems(): List<ComparisonItem> = buildList {
        // Monthly hours, period days and waiting hours are prorated over the parsed from/to dates.
        // Any of laborHours, workDays and waitingHours in the result may be null, and a null value
        // skips its item.
        val contractPeriod = prorateContractBase(
            parseDecimalNumber(contractMonthlyHours),
            parseDecimalNumber(contractPeriodDays),
            parseDecimalNumber(contractWaitingHours),
            parseReportDate(fromLabel),
            parseReportDate(toLabel)
        )

        contractPeriod.laborHours?.takeIf { it > 0 }?.let { contractHours ->
            val plannedSeconds = (contractHours * 3600).toLong()
            add(
                ComparisonItem(
                    label = "Jornada contractual del periodo",
                    plannedLabel = contractHours.formatPdfHours(),
                    executedLabel = laborSeconds().formatPdfDuration(),
                    differenceLabel = abs(laborSeconds() - plannedSeconds).formatPdfDuration(),
                    status = if (laborSeconds() > plannedSeconds) "Excedente observado" else "Dentro de base registrada",
                    plannedValue = plannedSeconds.toDouble(),
                    executedValue = laborSeconds().toDouble()
                )
            )
        }

        // Contract days may be fractional while worked days are a whole count. A contract of 20
        // days against 18 worked gives "2 dias" and "Deficit de dias observado".
        contractPeriod.workDays?.takeIf { it > 0 }?.let { contractDays ->
            add(
                ComparisonItem(
                    label = "Dias contractuales del periodo",
                    plannedLabel = "${contractDays.cleanNumber()} dias",
                    executedLabel = "$workDays dias",
                    differenceLabel = "${abs(workDays - contractDays).cleanNumber()} dias",
                    status = if (workDays < contractDays) "Deficit de dias observado" else "Dentro de base registrada",
                    plannedValue = contractDays,
                    executedValue = workDays.toDouble()
                )
            )
        }

        // The whole report is passed to calculateExpectedRestSeconds. A null result leaves out the
        // rest item, and zero is still compared.
        val expectedRest = calculateExpectedRestSeconds(this@OperationalReport)
        if (expectedRest != null) {
            add(
                ComparisonItem(
                    label = "Descanso obligatorio esperado",
                    plannedLabel = expectedRest.formatPdfDuration(),
                    executedLabel = restSeconds.formatPdfDuration(),
                    differenceLabel = abs(restSeconds - expectedRest).formatPdfDuration(),
                    status = if (restSeconds < expectedRest) "Descanso pendiente" else "Dentro de base registrada",
                    plannedValue = expectedRest.toDouble(),
                    executedValue = restSeconds.toDouble()
                )
            )
        }

        // The continuous-driving limit comes straight from the contract string, without proration,
        // and is checked against the longest driving stretch. For example, a 4.5 h limit against a
        // 5 h stretch is reported as an excess of 30 minutes.
        parseDecimalNumber(contractMaxContinuousDrivingHours)?.takeIf { it > 0 }?.let { maxContinuousHours ->
            val plannedSeconds = (maxContinuousHours * 3600).toLong()
            val observedSeconds = maxContinuousDrivingObservedSeconds()
            add(
                ComparisonItem(
                    label = "Limite de conduccion continua",
                    plannedLabel = "${maxContinuousHours.formatPdfHours()} limite",
                    executedLabel = observedSeconds.formatPdfDuration(),
                    differenceLabel = abs(observedSeconds - plannedSeconds).formatPdfDuration(),
                    status = if (observedSeconds > plannedSeconds) "Excedente observado" else "Dentro de base registrada",
                    plannedValue = plannedSeconds.toDouble(),
                    executedValue = observedSeconds.toDouble()
                )
            )
        }

        // The waiting limit uses the prorated waiting hours, unlike the continuous-driving limit.
        contractPeriod.waitingHours?.takeIf { it > 0 }?.let { waitingHours ->
            val plannedSeconds = (waitingHours * 3600).toLong()
            add(
                ComparisonItem(
                    label = "Tiempo maximo de espera del periodo",
                    plannedLabel = waitingHours.formatPdfHours(),
                    executedLabel = waitSeconds.formatPdfDuration(),
                    differenceLabel = abs(waitSeconds - plannedSeconds).formatPdfDuration(),
                    status = if (waitSeconds > plannedSeconds) "Excedente observado" else "Dentro de base registrada",
                    plannedValue = plannedSeconds.toDouble(),
                    executedValue = waitSeconds.toDouble()
                )
            )
        }
    }

    // Observations keep a fixed order: excesses, negative balance, missing rest, pending rest,
    // then event count. comparisonItems is called twice here, so the prorating and rest
    // calculation run twice.
    fun systemObservations(): List<String> = buildList {
        comparisonItems()
            .filter { it.status.contains("Excedente", ignoreCase = true) }
            .forEach { add("${it.label}: adicional del periodo por ${it.differenceLabel}.") }

        if (financialBalanceAmount() < 0) {
            add("Saldo pendiente a favor del trabajador por $${abs(financialBalanceAmount())}.")
        }

        // Reported only when labor time exists but no rest was recorded. A period with no labor
        // does not trigger it.
        if (restSeconds <= 0 && laborSeconds() > 0) {
            add("No se registran descansos asociados al periodo.")
        }

        // Only the expected-rest item can carry the "Descanso pendiente" status.
        comparisonItems()
            .filter { it.status.contains("Descanso pendiente", ignoreCase = true) }
            .forEach { add("${it.label}: descanso pendiente por ${it.differenceLabel}.") }

        if (operationalEvents.isNotEmpty()) {
            add("Existen ${operationalEvents.size} alerta(s) o evento(s) relevante(s) registrados por Solar.")
        }

        // Checked last, so the fallback line appears only when no earlier rule added a line.
        if (isEmpty()) {
            add("Sin observaciones automaticas relevantes para el periodo.")
        }
    }

    // Only the template's own 12-space indent is removed, so a joined list of several lines does not
    // keep that indent on every line (trimIndent would find no common indent then).
    fun toShareBody(): String = """
            Reporte App Solar
            ID informe: $reportId
            Fecha generacion: $generatedAt
            Periodo: $periodLabel
            Empresa: ${employerName.ifBlank { "Pendiente de asociar" }}
            Actividad economica: ${employerActivity.ifBlank { "Pendiente de asociar" }}
            RUT empresa: ${employerRut.ifBlank { "Pendiente de asociar" }}
            Direccion empresa: ${employerAddress.ifBlank { "Pendiente de asociar" }}
            Correo empresa: ${employerEmail.ifBlank { "Pendiente de asociar" }}
            Telefono empresa: ${employerPhone.ifBlank { "Pendiente de asociar" }}
            Trabajador: ${workerName.ifBlank { "Pendiente perfil trabajador" }}
            ID Solar trabajador: ${workerSolarId.ifBlank { "No configurado" }}
            Correo trabajador: ${workerEmail.ifBlank { "Pendiente perfil trabajador" }}
            Telefono trabajador: ${workerPhone.ifBlank { "Pendiente perfil trabajador" }}
            Cargo: ${workerRole.ifBlank { "Pendiente perfil trabajador" }}
            Fecha contrato: ${contractDate.ifBlank { "Pendiente" }}
            Tipo jornada: ${contractType.ifBlank { "Pendiente" }}
            Condiciones contractuales: ${contractSummary()}
            Antiguedad laboral: ${seniorityLabel.ifBlank { "Pendiente fecha contrato" }}
            Asignacion gastos operacionales: $$assignedAmount
            Total asignaciones periodo: $$assignedAmount
            Total gastos periodo: $$turnExpenses
            Saldo resultante periodo: $$finalBalance
            Resultado saldo: $balanceResultLabel
            Viaticos: $$viaticoTotal
            Balance viatico: $$viaticoBalance
            Gastos financieros totales: $$financialExpensesTotal
            Saldo financiero real: $$finalBalance
            Patentes periodo: ${equipmentPlates.joinToString(", ").ifBlank { "Sin equipos registrados" }}
            Total viajes realizados: $routeCount
            Detalle asignaciones:
            ${assignmentDetails.joinToString("\n").ifBlank { "Sin cierres asociados" }}
            Detalle viaticos:
            ${viaticoDetails.joinToString("\n").ifBlank { "Sin calculo de viatico" }}
            Detalle gastos:
            ${expenseDetails.joinToString("\n").ifBlank { "Sin gastos registrados" }}
            Eventos y notificaciones:
            ${operationalEvents.joinToString("\n").ifBlank { "Sin eventos operacionales" }}
            Detalle viajes:
            ${routeDetails.joinToString("\n").ifBlank { "Sin viajes finalizados" }}
            Cliente: ${client.ifBlank { "Sin cliente" }}
            Documento: ${documentLabel.ifBlank { "Sin documento" }}
            Origen: ${origin.ifBlank { "Sin origen" }}
            Destino: ${destination.ifBlank { "Sin destino" }}
            Conduccion: ${formatDuration(drivingSeconds)}
            Auxiliares: ${formatDuration(auxiliaresSeconds)}
            Espera: ${formatDuration(waitSeconds)}
            Descanso: ${formatDuration(restSeconds)}
            Congestion: ${formatDuration(congestionSeconds)}
            Combustible: ${formatDuration(fuelSeconds)}
            Justificativos:
            ${indicatorDetails.joinToString("\n") { "${it.title} | ${formatDuration(it.seconds)} | ${it.justification}" }.ifBlank { "Sin justificativos" }}
            Cronologia general:
            ${chronology.joinToString("\n") { "${it.dateTimeLabel} | ${it.type} | ${it.detail}" }.ifBlank { "Sin eventos cronologicos" }}
            Observaciones del sistema:
            ${systemObservations().joinToString("\n")}
            Alertas:
            ${alerts.ifBlank { "Sin alertas" }}
            Detenciones:
            ${detentions.ifBlank { "Sin detenciones" }}
            Codigo verificacion: $verificationCode
            Generado por Solar
        """.replace("\n            ", "\n").trim()
}
