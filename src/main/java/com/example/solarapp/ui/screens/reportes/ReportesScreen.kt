/*
 * Shows the operational report of the current shift period and lets the user share it as text or
 * export it as a PDF. ReportesScreen keeps the report, its snapshot and a loading flag in
 * remembered states. refreshReport fills these states when the screen opens and again from the
 * refresh button, after loading the Firebase user's profile, employer and equipment receptions.
 * buildPeriodReport combines those records with the shift counters, route, map events and contract
 * snapshot stored in the "solar_turno" preferences, runs them through ReportCalculationService,
 * and returns the OperationalReport together with the ReportPeriodSnapshot that the PDF page is
 * built from. The helpers at the bottom parse and format the hours, money and dates that both the
 * screen and the PDF use.
 */
package com.example.solarapp.ui.screens.reportes

import com.example.solarapp.ui.screens.documentos.ScreenColumn
import com.example.solarapp.ui.screens.turno.ActionButton
import com.example.solarapp.ui.screens.turno.Header
import com.example.solarapp.ui.screens.turno.Section
import com.example.solarapp.ui.screens.turno.SummaryLine
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.R
import com.example.solarapp.ui.screens.despacho.storedMapEvents
import com.example.solarapp.data.model.ContractualConditions
import com.example.solarapp.data.model.JourneyDistributionConfig
import com.example.solarapp.data.model.JourneyDistributionType
import com.example.solarapp.data.reportes.CountryConfigCatalog
import com.example.solarapp.data.reportes.ReportCalculationService
import com.example.solarapp.data.reportes.SolarTurnoObservedMetricsSource
import com.example.solarapp.data.reportes.calculateExpectedRestFromRegisteredRules
import com.example.solarapp.data.reportes.contractConditionsAt
import com.example.solarapp.ui.screens.turno.formatDuration
import com.example.solarapp.ui.screens.turno.formatTimestamp
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.StateSuccess
import com.example.solarapp.ui.theme.StateWarning
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/** Indicators of the shift, in the order the report lists them; "auxiliares" keeps its own key. */
val REPORT_INDICATORS = listOf(
    PdfIndicatorDefinition("Conduccion", "conduccion"),
    PdfIndicatorDefinition("Espera", "espera"),
    PdfIndicatorDefinition("Tareas auxiliares", "auxiliares"),
    PdfIndicatorDefinition("Descanso", "descanso"),
    PdfIndicatorDefinition("Detenciones", "congestion"),
    PdfIndicatorDefinition("Combustible", "combustible")
)

/**
 * The refresh callable is remembered so it keeps writing to the same states across recompositions.
 * The text share needs only the report, while the PDF button appears only once a snapshot exists.
 */
@Composable
fun ReportesScreen(navController: NavHostController) {
    val context = LocalContext.current
    // These are the same preferences that buildPeriodReport reads the counters, route, events and
    // contract snapshots from.
    val preferences = remember { context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE) }
    val reportState = remember { mutableStateOf<OperationalReport?>(null) }
    val reportSnapshotState = remember { mutableStateOf<ReportPeriodSnapshot?>(null) }
    val isLoadingState = remember { mutableStateOf(false) }
    val refresh = remember { ReportesScreenRefreshLambda(preferences, context, reportState, reportSnapshotState, isLoadingState) }

    // Because the key is Unit, the load runs once each time the screen enters composition and
    // never on recomposition. Later loads come only from the refresh button.
    LaunchedEffect(Unit) { refresh() }

    val report = reportState.value
    ScreenColumn {
        Header(title = "REPORTES") { navController.popBackStack() }

        // The earlier report stays visible under this text, because its state is replaced only
        // when the new load ends.
        if (isLoadingState.value) {
            Text("Generando reporte del periodo...", color = TextSecondary, fontSize = 12.sp)
        }

        if (report != null) {
            Section("PERIODO") {
                SummaryLine("Periodo", report.periodLabel)
                SummaryLine("Generado", report.generatedAt)
                SummaryLine("ID informe", report.reportId)
            }

            // hasData chooses between the empty-period hint and the full breakdown; the period
            // details above show in both cases.
            if (!report.hasData()) {
                Text(
                    text = "Sin registros en el periodo. Inicia un turno desde el panel para generar el reporte.",
                    color = StateWarning,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            } else {
                Section("TIEMPOS REGISTRADOS") {
                    SummaryLine("Conduccion", formatDuration(report.drivingSeconds))
                    SummaryLine("Espera", formatDuration(report.waitSeconds))
                    SummaryLine("Tareas auxiliares", formatDuration(report.auxiliaresSeconds))
                    SummaryLine("Descanso", formatDuration(report.restSeconds))
                    SummaryLine("Detenciones", formatDuration(report.congestionSeconds))
                    SummaryLine("Combustible", formatDuration(report.fuelSeconds))
                    // The assignment is stored as a plain number string, so its digits are parsed
                    // again and printed as CLP; "40000" shows as "$40.000".
                    SummaryLine("Asignacion", parseMoneyAmount(report.assignedAmount).roundToLong().formatCLP())
                }

                Section("COMPARACION CONTRACTUAL") {
                    // The items are recomputed from the report on every recomposition. An empty
                    // list shows the no-contract hint, and the loop below then draws nothing.
                    val items = report.comparisonItems()
                    if (items.isEmpty()) {
                        Text("Sin condiciones contractuales registradas para el periodo.", color = TextSecondary, fontSize = 12.sp)
                    }
                    items.forEach { item ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(item.label, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            SummaryLine("Base", item.plannedLabel)
                            SummaryLine("Registrado", item.executedLabel)
                            SummaryLine("Diferencia", item.differenceLabel)
                            // Only statuses that start with "Dentro" count as within range and use
                            // the success colour; every other status uses the warning colour.
                            Text(
                                item.status,
                                color = if (item.status.startsWith("Dentro")) StateSuccess else StateWarning,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }

                Section("OBSERVACIONES") {
                    // These are the report's own observations. The PDF's observation list also
                    // includes the calculation warnings stored in the snapshot.
                    report.systemObservations().forEach { Text(it, color = TextPrimary, fontSize = 12.sp, lineHeight = 16.sp) }
                }

                ActionButton("COMPARTIR REPORTE", Icons.Default.Share, AccentOrange, TextOnButton) {
                    shareReportText(context, report)
                }
                // On click, the PDF is built and written to disk synchronously, and then the share
                // chooser opens with that file.
                reportSnapshotState.value?.let { snapshot ->
                    ActionButton("EXPORTAR PDF", Icons.Default.PictureAsPdf, BackgroundSurface, TextPrimary, BackgroundBorder) {
                        shareReportPdf(context, writeReportPdf(context, report.toPdfPageOne(snapshot), report.reportId))
                    }
                }
            }
        }

        // Refresh can be pressed while a load is still running. Each finished load overwrites the
        // states, so the last one to finish is what the screen shows.
        ActionButton("ACTUALIZAR REPORTE", Icons.Default.Refresh, BackgroundSurface, TextPrimary, BackgroundBorder) { refresh() }
    }
}

/** Target of [ReportesScreenRefreshLambda]: builds the report of the recorded shift into the screen's states. */
fun refreshReport(
    preferences: SharedPreferences,
    context: Context,
    reportState: MutableState<OperationalReport?>,
    reportSnapshotState: MutableState<ReportPeriodSnapshot?>,
    isLoadingState: MutableState<Boolean>
) {
    // The flag is cleared only inside show, and every path reaches show: directly when no user is
    // signed in, or after all three reads have ended.
    isLoadingState.value = true
    // The report is built even from partial data, because a failed or missing read arrives as null
    // or as an empty list.
    fun show(profile: DocumentSnapshot?, employer: DocumentSnapshot?, receptions: List<DocumentSnapshot>) {
        val (report, snapshot) = buildPeriodReport(preferences, context, profile, employer, receptions)
        reportState.value = report
        reportSnapshotState.value = snapshot
        isLoadingState.value = false
    }
    // The worker, employer and equipment records are read as the profile and equipment screens read them.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return show(null, null, emptyList())
    val usuario = FirebaseFirestore.getInstance().collection("usuarios").document(uid)
    val profile = usuario.get()
    val employer = usuario.collection("empleador").document("principal").get()
    val receptions = usuario.collection("recepcionesEquipos").get()
    // whenAllComplete waits for failures as well as successes, so one failed read does not hold
    // back the report. Each task's isSuccessful is checked before its result is used. A listener
    // added without an executor runs on the main thread, where the state writes happen.
    Tasks.whenAllComplete(profile, employer, receptions).addOnCompleteListener {
        show(
            profile.takeIf { it.isSuccessful }?.result,
            employer.takeIf { it.isSuccessful }?.result,
            receptions.takeIf { it.isSuccessful }?.result?.documents.orEmpty()
        )
    }
}

/**
 * The period runs from turn_started_at to now. Contract values are the snapshot in force at the
 * period's end, saved under the OperationalReport field names (plus countryCode and laborArticleId).
 * The worker comes from usuarios/{uid} ([profile]), the employer from empleador/principal, the plates
 * from the equipment receptions and the events from the route's map_events, those of the period.
 */
fun buildPeriodReport(
    preferences: SharedPreferences,
    context: Context,
    profile: DocumentSnapshot? = null,
    employer: DocumentSnapshot? = null,
    receptions: List<DocumentSnapshot> = emptyList()
): Pair<OperationalReport, ReportPeriodSnapshot> {
    val user = FirebaseAuth.getInstance().currentUser
    val uid = user?.uid.orEmpty()
    val periodEnd = System.currentTimeMillis()
    // A missing, zero or future start time collapses the period to the single instant periodEnd.
    // For example, a stored start later than now gives periodStart equal to periodEnd.
    val periodStart = preferences.getLong("turn_started_at", 0L).takeIf { it in 1..periodEnd } ?: periodEnd
    // The snapshot is the one in force at periodEnd. With no snapshot, every contractValue is
    // empty and conditions stays null.
    val contractSnapshot = preferences.contractConditionsAt(periodEnd)
    fun contractValue(key: String) = contractSnapshot?.values?.get(key).orEmpty()
    // The "auxiliares" key reads auxiliares_seconds, and any other key, such as "conduccion",
    // reads indicator_seconds_conduccion. A missing counter gives 0.
    fun secondsOf(key: String) = preferences.getLong(if (key == "auxiliares") "auxiliares_seconds" else "indicator_seconds_$key", 0L)

    // A blank country code falls back to the Chile entry of the catalogue, which also decides the
    // currency and the work rules below.
    val countryCode = contractValue("countryCode").ifBlank { CountryConfigCatalog.CHILE_COUNTRY_CODE }
    // toBoolean is true only for "true" in any letter case, so empty or other text turns the
    // proportional rest off.
    val proportionalEnabled = contractValue("contractProportionalDrivingRestEnabled").toBoolean()
    // The string snapshot is rebuilt into ContractualConditions. An unknown distribution name
    // falls back to CUSTOM, and blank numbers parse to null. The proportional rest minutes are
    // passed only when that rest is enabled, and a daily viatico of zero or less becomes null.
    val conditions = contractSnapshot?.let { snapshot ->
        ContractualConditions(
            id = "contrato_${snapshot.effectiveAt}",
            userId = uid,
            employerId = null,
            countryCode = countryCode,
            selectedJobRoleId = null,
            selectedJobRoleName = contractValue("workerRole"),
            manualJobRoleName = null,
            finalJobRoleName = ContractualConditions.resolveFinalJobRoleName(contractValue("workerRole"), null),
            selectedLaborArticleId = contractValue("laborArticleId").ifBlank { null },
            selectedLaborArticleCode = null,
            selectedLaborArticleLabel = contractValue("contractType"),
            manualLaborArticleText = null,
            finalLaborArticleText = ContractualConditions.resolveFinalLaborArticleText(contractValue("contractType"), null, null),
            journeyDistribution = JourneyDistributionConfig(
                distributionType = JourneyDistributionType.entries.firstOrNull { it.name == contractValue("contractDistribution") } ?: JourneyDistributionType.CUSTOM,
                monthlyHours = parseDecimalNumber(contractValue("contractMonthlyHours")),
                workDaysInPeriod = parseDecimalNumber(contractValue("contractPeriodDays"))?.toInt(),
                restDaysOutsideTurn = contractValue("contractTurnRestDays").toIntOrNull(),
                totalWorkHours = null,
                maxWaitingHours = parseDecimalNumber(contractValue("contractWaitingHours")),
                maxContinuousDrivingHours = parseDecimalNumber(contractValue("contractMaxContinuousDrivingHours")),
                restAfterContinuousDrivingHours = parseDecimalNumber(contractValue("contractDrivingRestHours")),
                continuousRestWithin24hHours = parseDecimalNumber(contractValue("contractRest24hHours")),
                proportionalRestMinutesPerDrivenHour = if (proportionalEnabled) parseDecimalNumber(contractValue("contractProportionalDrivingRestMinutes")) else null
            ),
            agreedDailyAllowanceAmount = parseMoneyAmount(contractValue("dailyViatico")).roundToLong().takeIf { it > 0 },
            agreedDailyAllowanceLabel = contractValue("dailyViatico").ifBlank { null },
            currencyCode = CountryConfigCatalog.byCountryCode(countryCode)?.currencyCode ?: "CLP",
            createdAt = snapshot.effectiveAt,
            updatedAt = snapshot.effectiveAt
        )
    }

    // Observed metrics read the same preferences through SolarTurnoObservedMetricsSource. The work
    // rules come from the conditions and the country's catalogue entry. The comparison returns the
    // financial summary and the warnings used further down.
    val service = ReportCalculationService(SolarTurnoObservedMetricsSource(preferences))
    val metrics = service.buildObservedMetrics(uid, periodStart, periodEnd)
    val workRules = service.resolveWorkRules(conditions, CountryConfigCatalog.byCountryCode(countryCode))
    val comparison = service.calculateComparison(conditions, metrics, workRules)
    val financial = comparison.financialSummary
    // The detail line is added only when an agreed daily amount exists and the generated total is
    // positive. The line shows the daily amount, the labor hours through cleanNumber, and the
    // generated total, all in CLP.
    val viatico = ViaticoCalculation(
        total = financial.generatedAllowanceAmount,
        details = listOfNotNull(
            financial.agreedDailyAllowanceAmount?.takeIf { financial.generatedAllowanceAmount > 0 }?.let {
                "Viatico diario ${it.formatCLP()} sobre ${metrics.laborHours.cleanNumber()} h laborales: ${financial.generatedAllowanceAmount.formatCLP()}"
            }
        )
    )

    // The labels use dd/MM/yyyy because parseReportDate reads them back with the same pattern to
    // count the spanned days.
    val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    val fromLabel = dateFormat.format(Date(periodStart))
    val toLabel = dateFormat.format(Date(periodEnd))
    val client = preferences.getString("despacho_cliente", "").orEmpty()
    val origin = preferences.getString("despacho_origen", "").orEmpty()
    val destination = preferences.getString("despacho_destino", "").orEmpty()
    val hasRoute = origin.isNotBlank() && destination.isNotBlank()
    // This reads the raw preference, so a stored start in the future still counts as a started
    // turn. In that case the chronology entry carries periodStart, which equals periodEnd.
    val turnStarted = preferences.getLong("turn_started_at", 0L) > 0L
    // The ID is the end time down to the second, so two reports generated in the same second share
    // an ID and also a PDF file name.
    val reportId = "SOL-" + SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date(periodEnd))
    // The count includes both ends: a period that starts and ends on the same day gives 0 + 1 = 1,
    // and one that touches three calendar days gives 3.
    val spannedDays = ChronoUnit.DAYS.between(parseReportDate(fromLabel), parseReportDate(toLabel)).toInt() + 1
    // A document that does not exist is treated the same as a failed read.
    val employerRecord = employer?.takeIf { it.exists() }
    val storedEvents = storedMapEvents(preferences)
    // The stored events form a JSON array. Missing fields default to 0 or to empty text, and only
    // events stamped inside the period are kept.
    val mapEvents = (0 until storedEvents.length()).map { storedEvents.getJSONObject(it) }
        .map { ChronologyEvent(it.optLong("timestamp"), it.optString("type"), it.optString("detail")) }
        .filter { it.timestamp in periodStart..periodEnd }

    // The report is built once and then copied, so balanceResultLabel comes from the finished
    // report's own financialBalanceLabel. Amounts are stored as plain Long strings. The plates
    // come from receptions created inside the period, with blank plates dropped and duplicates
    // removed. restDays is the spanned days minus the effective work days, floored at 0, so 10
    // spanned days with 7 work days gives 3. The verification code is the uppercase hex of the
    // hash of the ID and uid, so the same pair always gives the same code.
    val report = OperationalReport(
        fromLabel = fromLabel,
        toLabel = toLabel,
        periodLabel = "$fromLabel al $toLabel",
        generatedAt = formatTimestamp(periodEnd),
        reportId = reportId,
        verificationCode = Integer.toHexString("$reportId|$uid".hashCode()).uppercase(),
        employerName = employerRecord?.getString("razonSocial").orEmpty(),
        employerRut = employerRecord?.getString("rutEmpresa").orEmpty(),
        employerAddress = "",
        employerEmail = "",
        employerPhone = "",
        employerActivity = employerRecord?.getString("giro").orEmpty(),
        workerName = profile?.getString("nombre").orEmpty(),
        workerSolarId = uid,
        workerEmail = user?.email.orEmpty(),
        workerPhone = profile?.getString("telefono").orEmpty(),
        workerRole = contractValue("workerRole"),
        contractDate = contractValue("contractDate"),
        contractIndustry = contractValue("contractIndustry"),
        contractType = contractValue("contractType"),
        contractDistribution = contractValue("contractDistribution"),
        contractMonthlyHours = contractValue("contractMonthlyHours"),
        contractPeriodDays = contractValue("contractPeriodDays"),
        contractTurnWorkDays = contractValue("contractTurnWorkDays"),
        contractTurnRestDays = contractValue("contractTurnRestDays"),
        contractRestEveryHours = contractValue("contractRestEveryHours"),
        contractMaxContinuousDrivingHours = contractValue("contractMaxContinuousDrivingHours"),
        contractMaxDailyDrivingHours = contractValue("contractMaxDailyDrivingHours"),
        contractWaitingHours = contractValue("contractWaitingHours"),
        contractDrivingRestHours = contractValue("contractDrivingRestHours"),
        contractProportionalDrivingRestEnabled = proportionalEnabled,
        contractProportionalDrivingRestMinutes = contractValue("contractProportionalDrivingRestMinutes"),
        contractRest24hHours = contractValue("contractRest24hHours"),
        seniorityLabel = parseReportDate(contractValue("contractDate"))?.let { Period.between(it, LocalDate.now()) }?.let { "${it.years} anos ${it.months} meses" }.orEmpty(),
        assignedAmount = financial.assignmentAmount.toString(),
        turnExpenses = financial.expensesAmount.toString(),
        finalBalance = financial.operationalBalance.toString(),
        balanceResultLabel = "",
        viaticoTotal = viatico.total.toString(),
        viaticoDetails = viatico.details,
        dailyViatico = contractValue("dailyViatico"),
        client = client,
        documentLabel = preferences.getString("despacho_documento", "").orEmpty(),
        origin = origin,
        destination = destination,
        equipmentPlates = receptions.filter { (it.getLong("creadoEn") ?: 0L) in periodStart..periodEnd }
            .mapNotNull { it.getString("patente")?.ifBlank { null } }.distinct(),
        routeCount = if (hasRoute) 1 else 0,
        routeDetails = if (hasRoute) listOf("$origin -> $destination") else emptyList(),
        assignmentDetails = if (financial.assignmentAmount > 0) listOf("Despacho ${client.ifBlank { "sin cliente" }}: ${financial.assignmentAmount.formatCLP()}") else emptyList(),
        expenseDetails = emptyList(),
        operationalEvents = mapEvents.map { "${it.dateTimeLabel} | ${it.type} | ${it.detail}" },
        chronology = (if (turnStarted) listOf(ChronologyEvent(periodStart, "Inicio de turno", "Jornada registrada en el panel")) else emptyList()) + mapEvents,
        drivingSeconds = secondsOf("conduccion"),
        auxiliaresSeconds = secondsOf("auxiliares"),
        waitSeconds = secondsOf("espera"),
        restSeconds = secondsOf("descanso"),
        congestionSeconds = secondsOf("congestion"),
        fuelSeconds = secondsOf("combustible"),
        alerts = "",
        detentions = secondsOf("congestion").takeIf { it > 0 }?.let { "Detenciones registradas: ${formatDuration(it)}" }.orEmpty(),
        turnHistory = if (turnStarted) "Turno iniciado ${formatTimestamp(periodStart)}" else "",
        indicatorDetails = REPORT_INDICATORS.filter { secondsOf(it.key) > 0 }
            .map { IndicatorEvent(periodStart, it.key, it.title, secondsOf(it.key), "Registrado en el panel") },
        workDays = metrics.effectiveWorkDays,
        restDays = (spannedDays - metrics.effectiveWorkDays).coerceAtLeast(0),
        financialExpensesTotal = (financial.expensesAmount + viatico.total).toString(),
        viaticoBalance = financial.financialDifference.toString()
    ).let { it.copy(balanceResultLabel = it.financialBalanceLabel()) }

    // The period counts as closed whenever no turn is flagged active. Then statuses without a
    // known prefix become not comparable instead of in progress.
    val periodClosed = !preferences.getBoolean("turn_active", false)
    // The snapshot repeats the report's values as nullable DTO fields, with blank text turned into
    // null. Its observations are the report's own plus the warnings from the calculation.
    val snapshot = ReportPeriodSnapshot(
        reportMeta = ReportMetaDto(
            report.reportId, report.fromLabel, report.toLabel, report.generatedAt, report.verificationCode, periodClosed,
            context.getString(R.string.app_name),
            runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        ),
        employer = employerRecord?.let {
            // Address, city, phone and email stay null here, so the PDF prints "Sin registro" for
            // them.
            EmployerReportDto(report.employerName.ifBlank { null }, report.employerRut.ifBlank { null }, report.employerActivity.ifBlank { null }, null, null, null, null)
        },
        worker = WorkerReportDto(report.workerName.ifBlank { null }, uid, report.workerEmail.ifBlank { null }, report.workerPhone.ifBlank { null }, report.workerRole.ifBlank { null }, report.seniorityLabel.ifBlank { null }),
        contract = conditions?.let {
            // Decimal contract values are rounded to whole units for the DTO, so 180,5 monthly
            // hours becomes 181.
            ContractConditionsReportDto(
                workScheduleType = report.contractDistribution.ifBlank { null },
                contractType = report.contractType.ifBlank { null },
                monthlyContractHours = it.journeyDistribution.monthlyHours?.roundToLong(),
                agreedWorkDays = it.journeyDistribution.workDaysInPeriod?.toLong(),
                agreedWaitingHours = it.journeyDistribution.maxWaitingHours?.roundToLong(),
                agreedDailyViaticumAmount = it.agreedDailyAllowanceAmount,
                viaticumUnitLabel = "Viatico por dia",
                viaticumBaseHours = workRules?.resolvedDailyReferenceHours() ?: 0.0,
                employmentStartDate = report.contractDate.ifBlank { null }
            )
        },
        operationalTotals = OperationalTotalsDto(
            report.laborSeconds(), report.drivingSeconds, report.auxiliaresSeconds, report.waitSeconds, report.restSeconds,
            report.congestionSeconds, report.fuelSeconds, report.congestionSeconds, report.workDays, report.restDays
        ),
        financialTotals = FinancialTotalsDto(
            financial.assignmentAmount, financial.expensesAmount, financial.financialDifference,
            financial.expensesAmount + viatico.total, financial.operationalBalance
        ),
        comparisons = ReportComparisonsDto(report.comparisonItems().map { it.toDto(periodClosed) }),
        evidence = EvidenceReportDto(report.routeCount, report.equipmentPlates, report.operationalEvents.isNotEmpty()),
        detail = ReportDetailDto(
            report.assignmentDetails, report.expenseDetails, report.indicatorDetails, report.viaticoDetails, report.chronology,
            report.systemObservations() + comparison.warnings
        )
    )
    // Both values are returned as one pair, so the screen's PDF snapshot always matches the report
    // on display.
    return report to snapshot
}

/**
 * The unit comes from the label: labels starting with "Dias" count days and all others count
 * seconds. Values are rounded before subtracting, so planned 3600.4 and executed 3599.6 give 3600
 * - 3600 = 0. Status text is mapped by prefix, and any other text becomes in progress while the
 * period is open and not comparable once it is closed.
 */
private fun ComparisonItem.toDto(periodClosed: Boolean): ComparisonItemDto {
    val unit = if (label.startsWith("Dias")) ComparisonUnit.DAYS else ComparisonUnit.SECONDS
    return ComparisonItemDto(
        title = label,
        baseLabel = plannedLabel,
        baseValue = plannedValue.roundToLong(),
        baseUnit = unit,
        registeredLabel = executedLabel,
        registeredValue = executedValue.roundToLong(),
        registeredUnit = unit,
        differenceValue = executedValue.roundToLong() - plannedValue.roundToLong(),
        status = when {
            status.startsWith("Excedente") -> ComparisonStatus.EXCEEDED
            status.startsWith("Dentro") -> ComparisonStatus.WITHIN_RANGE
            !periodClosed -> ComparisonStatus.PERIOD_IN_PROGRESS
            else -> ComparisonStatus.NOT_COMPARABLE
        },
        note = status
    )
}

/**
 * Shares the report as plain text, with the period label in the subject and toShareBody as the
 * message.
 */
private fun shareReportText(context: Context, report: OperationalReport) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Reporte App Solar ${report.periodLabel}")
        putExtra(Intent.EXTRA_TEXT, report.toShareBody())
    }
    context.startActivity(Intent.createChooser(intent, "Compartir reporte"))
}

// ---- Formatting helpers used by OperationalReport ----

fun String.cleanReportValue(): String = trim().ifBlank { "Sin registro" }

/** Accepts a decimal comma ("7,5") as well as a point; blank or invalid text gives null. */
fun parseDecimalNumber(value: String): Double? = value.trim().replace(',', '.').toDoubleOrNull()

/** 21.0 gives "21", 5.806 gives "5,81". */
fun Double.cleanNumber(): String =
    if (this % 1.0 == 0.0) toLong().toString()
    else String.format(Locale.US, "%.2f", this).trimEnd('0').trimEnd('.').replace('.', ',')

/**
 * Adds the hour suffix to cleanNumber's output, so 7.5 gives "7,5 h" and 21.0 gives "21 h".
 */
fun Double.formatPdfHours(): String = "${cleanNumber()} h"

/** Seconds as hours and minutes: 20880 gives "5 h 48 min". */
fun Long.formatPdfDuration(): String = "%d h %02d min".format(this / 3600, (this % 3600) / 60)

/** Keeps only the digits, as the shift screen's money label does: "$40.000" gives 40000.0. */
fun parseMoneyAmount(value: String): Double = value.filter(Char::isDigit).toDoubleOrNull() ?: 0.0

/** 40000 gives "$40.000"; a negative amount keeps its sign in front. */
fun Long.formatCLP(): String =
    (if (this < 0) "-" else "") + "$" + String.format(Locale.US, "%,d", abs(this)).replace(',', '.')

/** Period labels are written as "dd/MM/yyyy". */
fun parseReportDate(value: String): LocalDate? =
    runCatching { LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrNull()

/** Expected rest of the period from the contract's registered rest rules, in seconds. */
fun calculateExpectedRestSeconds(report: OperationalReport): Long? =
    calculateExpectedRestFromRegisteredRules(
        report.workDays,
        report.drivingSeconds,
        parseDecimalNumber(report.contractRest24hHours),
        parseDecimalNumber(report.contractMaxContinuousDrivingHours),
        parseDecimalNumber(report.contractDrivingRestHours),
        if (report.contractProportionalDrivingRestEnabled) parseDecimalNumber(report.contractProportionalDrivingRestMinutes) else null
    ).expectedSeconds
