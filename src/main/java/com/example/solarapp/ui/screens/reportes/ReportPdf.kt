/*
 * Turns an OperationalReport and its ReportPeriodSnapshot into a one-page PDF and hands it to the
 * system share sheet. toPdfPageOne maps report texts and snapshot totals into the display strings
 * of a PdfReportPageOneVm. writeReportPdf draws that view model from top to bottom with a running
 * y cursor and saves the result in the cache dir. shareReportPdf exposes the file through a
 * FileProvider URI. The calls run in that order, because the share step needs the File that the
 * writer returns.
 */
package com.example.solarapp.ui.screens.reportes

import android.content.Context
import android.content.Intent
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.roundToLong

/** Page one of the PDF: the report's texts with the snapshot's totals, comparisons and warnings. */
fun OperationalReport.toPdfPageOne(snapshot: ReportPeriodSnapshot): PdfReportPageOneVm {
    // Only the sign of balance picks the result type below; the PDF prints its absolute value, so
    // the type carries the direction.
    val balance = financialBalanceAmount()
    // Everything but digits is dropped before formatting, so "$40.000" comes back as "$40.000" and
    // a blank value as "$0".
    val money = { value: String -> parseMoneyAmount(value).roundToLong().formatCLP() }
    // Blank or unparsable hour text prints "Sin registro"; "7,5" parses to 7.5 and prints "7,5 h".
    val hours = { value: String -> parseDecimalNumber(value)?.formatPdfHours() ?: "Sin registro" }
    return PdfReportPageOneVm(
        title = "Reporte operativo del periodo",
        periodText = periodLabel,
        generatedAtText = generatedAt,
        reportIdText = "$reportId | $verificationCode",
        employer = EmployerPdfVm(
            razonSocial = employerName.cleanReportValue(),
            rut = employerRut.cleanReportValue(),
            giro = employerActivity.cleanReportValue(),
            direccion = employerAddress.cleanReportValue(),
            ciudad = snapshot.employer?.city.orEmpty().cleanReportValue(),
            telefono = employerPhone.cleanReportValue(),
            correo = employerEmail.cleanReportValue()
        ),
        worker = WorkerPdfVm(
            nombre = workerName.cleanReportValue(),
            idSolar = workerSolarId.cleanReportValue(),
            correo = workerEmail.cleanReportValue(),
            telefono = workerPhone.cleanReportValue(),
            cargo = workerRole.cleanReportValue(),
            antiguedad = seniorityLabel.cleanReportValue()
        ),
        contract = ContractPdfVm(
            articuloRegimen = contractType.cleanReportValue(),
            distribucionJornada = contractDistribution.cleanReportValue(),
            basePeriodo = "${hours(contractMonthlyHours)} / ${contractPeriodDays.cleanReportValue()} dias",
            viaticoInformado = if (parseMoneyAmount(dailyViatico) > 0) money(dailyViatico) else "Sin registro",
            conduccionContinua = hours(contractMaxContinuousDrivingHours),
            descansoConduccion = hours(contractDrivingRestHours),
            descansoProporcional = if (contractProportionalDrivingRestEnabled) "${contractProportionalDrivingRestMinutes.cleanReportValue()} min por hora" else "No aplica",
            descansoMinimo24h = hours(contractRest24hHours)
        ),
        operational = snapshot.operationalTotals.let {
            // The arguments are positional and are read in this order by writeReportPdf. They are
            // seven durations shown as hours and minutes, then the turn day count and the rest day
            // count as text.
            OperationalPdfVm(
                it.laborTimeSeconds.formatPdfDuration(), it.drivingSeconds.formatPdfDuration(), it.auxiliarySeconds.formatPdfDuration(),
                it.waitingSeconds.formatPdfDuration(), it.restSeconds.formatPdfDuration(), it.detentionSeconds.formatPdfDuration(),
                it.fuelSeconds.formatPdfDuration(), "${it.activeTurnDays}", "${it.restDays}"
            )
        },
        financial = snapshot.financialTotals.let {
            // buildPeriodReport stores viaticoTotal as a plain Long string, and unparsable text
            // counts as 0. The received amount is the generated amount minus the viaticum balance,
            // so 100000 generated with a balance of 20000 gives "$80.000" received.
            val generated = viaticoTotal.toLongOrNull() ?: 0L
            FinancialPdfVm(
                asignaciones = it.totalAssignments.formatCLP(),
                gastosOperativos = it.totalOperationalExpenses.formatCLP(),
                viaticoPactado = if (parseMoneyAmount(dailyViatico) > 0) money(dailyViatico) else "Sin registro",
                viaticoGenerado = generated.formatCLP(),
                viaticoRecibido = (generated - it.viaticumBalance).formatCLP(),
                gastosMasViatico = it.totalExpensesPlusViaticum.formatCLP(),
                saldoReal = it.realBalance.formatCLP(),
                diferenciaFinanciera = it.viaticumBalance.formatCLP(),
                resultadoLabel = financialResultLabel(),
                resultadoMonto = abs(balance).formatCLP(),
                resultadoTipo = when {
                    // A negative balance means the employer owes. For example, -15000 prints
                    // "$15.000" with EMPRESA_ADEUDA, which the writer draws in the danger style.
                    // Zero gives CUADRADO.
                    balance < 0 -> FinancialResultType.EMPRESA_ADEUDA
                    balance > 0 -> FinancialResultType.SALDO_DISPONIBLE
                    else -> FinancialResultType.CUADRADO
                }
            )
        },
        comparison = ComparisonPdfVm(comparisonItems().map { ComparisonRowPdfVm(it.label, it.plannedLabel, it.executedLabel, it.differenceLabel, it.status) }),
        balance = BalancePdfVm(snapshot.comparisons.items.map {
            // Day rows keep the signed difference with a "dias" suffix. Time rows print the
            // absolute seconds as hours and minutes. A missing difference shows "-".
            // minimumRequired marks day rows and rows whose title starts with "Descanso"; the
            // chart never colours these as excess when they go over the base.
            BalanceRowPdfVm(
                label = it.title,
                base = it.baseLabel,
                observed = it.registeredLabel,
                difference = it.differenceValue?.let { diff -> if (it.baseUnit == ComparisonUnit.DAYS) "$diff dias" else abs(diff).formatPdfDuration() } ?: "-",
                status = it.note.orEmpty(),
                baseValue = it.baseValue,
                observedValue = it.registeredValue ?: 0,
                unit = it.baseUnit,
                minimumRequired = it.baseUnit == ComparisonUnit.DAYS || it.title.startsWith("Descanso")
            )
        }),
        warnings = snapshot.detail.systemObservations,
        periodStatusNote = if (snapshot.reportMeta.isPeriodClosed) null else "Periodo en curso: los valores pueden cambiar hasta cerrar el turno."
    )
}

/** Draws page one on an A4 PdfDocument page and writes it to the app's cache dir. */
fun writeReportPdf(context: Context, vm: PdfReportPageOneVm, reportId: String): File {
    val style = PdfStyle()
    val document = PdfDocument()
    // Page number 1. Every coordinate below uses this 595 by 842 point space, and text runs
    // between the left and right margins.
    val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
    val canvas = page.canvas
    val left = 36f
    val right = 559f

    canvas.drawRect(0f, 0f, 595f, 86f, style.headerFill)
    canvas.drawText("SOLAR", left, 30f, style.logo)
    canvas.drawText(vm.title, left, 52f, style.headerTitle)
    canvas.drawText("Periodo: ${vm.periodText}", left, 68f, style.headerBody)
    canvas.drawText("Generado: ${vm.generatedAtText}", left, 80f, style.headerSmall)
    canvas.drawRect(380f, 18f, right, 62f, style.headerIdFill)
    canvas.drawText("ID INFORME", 390f, 32f, style.headerIdLabel)
    canvas.drawText(vm.reportIdText, 390f, 48f, style.headerIdValue)
    // y is the baseline cursor that the local helpers share. Each drawn block moves it down by its
    // own height, and it never moves back up.
    var y = 106f

    // Each section leaves 6 points above its title, underlines it 3 points below the baseline and
    // leaves 14 points before the first row.
    fun section(title: String) {
        y += 6f
        canvas.drawText(title, left, y, style.section)
        canvas.drawLine(left, y + 3f, right, y + 3f, style.lightLine)
        y += 14f
    }
    // Labels sit at the left margin and values sit 170 points to the right on the same baseline;
    // each row takes 11 points.
    fun row(label: String, value: String) {
        canvas.drawText(label, left, y, style.identityLabel)
        canvas.drawText(value, left + 170f, y, style.identityValue)
        y += 11f
    }

    // The note appears only for open periods. Its box spans from 10 points above to 4 points below
    // the baseline, so the text sits inside it.
    vm.periodStatusNote?.let {
        canvas.drawRect(left, y - 10f, right, y + 4f, style.noteFill)
        canvas.drawText(it, left + 4f, y, style.smallBoldAccent)
        y += 14f
    }
    section("EMPLEADOR")
    with(vm.employer) {
        row("Razon social", razonSocial); row("RUT", rut); row("Giro", giro); row("Direccion", direccion)
        row("Ciudad", ciudad); row("Telefono", telefono); row("Correo", correo)
    }
    section("TRABAJADOR")
    with(vm.worker) {
        row("Nombre", nombre); row("ID Solar", idSolar); row("Correo", correo); row("Telefono", telefono)
        row("Cargo", cargo); row("Antiguedad", antiguedad)
    }
    section("CONDICIONES CONTRACTUALES")
    with(vm.contract) {
        row("Articulo / regimen", articuloRegimen); row("Distribucion de jornada", distribucionJornada)
        row("Base mensual", basePeriodo); row("Viatico informado", viaticoInformado)
        row("Conduccion continua", conduccionContinua); row("Descanso por conduccion", descansoConduccion)
        row("Descanso proporcional", descansoProporcional); row("Descanso minimo 24 h", descansoMinimo24h)
    }
    section("RESUMEN OPERATIVO")
    with(vm.operational) {
        row("Horas laborales", horasLaborales); row("Conduccion", conduccion); row("Auxiliares", auxiliares)
        row("Espera", espera); row("Descanso", descanso); row("Detenciones", detenciones); row("Combustible", combustible)
        row("Dias de turno / descanso", "$diasTurno / $diasDescanso")
    }
    section("RESUMEN FINANCIERO")
    with(vm.financial) {
        row("Asignaciones", asignaciones); row("Gastos operativos", gastosOperativos); row("Viatico pactado", viaticoPactado)
        row("Viatico generado", viaticoGenerado); row("Viatico recibido", viaticoRecibido); row("Gastos mas viatico", gastosMasViatico)
        row("Saldo real", saldoReal); row("Diferencia financiera", diferenciaFinanciera)
        // Only the employer-owes result uses the danger style; a positive or zero balance uses the
        // success style.
        val resultPaint = if (resultadoTipo == FinancialResultType.EMPRESA_ADEUDA) style.dangerText else style.successText
        canvas.drawText("$resultadoLabel: $resultadoMonto", left, y, resultPaint)
        y += 12f
    }
    section("COMPARACION CONTRACTUAL")
    // Five fixed x positions, one for each header cell and for each field of a comparison row, in
    // the same order.
    val columns = floatArrayOf(left, 200f, 290f, 380f, 460f)
    listOf("Concepto", "Base", "Registrado", "Diferencia", "Estado").forEachIndexed { i, text -> canvas.drawText(text, columns[i], y, style.tinyBold) }
    y += 11f
    vm.comparison.rows.forEach { r ->
        listOf(r.concepto, r.base, r.registrado, r.diferencia, r.estado).forEachIndexed { i, text -> canvas.drawText(text, columns[i], y, style.tiny) }
        y += 10f
    }
    section("BALANCE BASE / REGISTRADO")
    vm.balance.rows.forEach { r ->
        val top = y - 7f
        // Both bars scale against the larger of base and observed, with a floor of 1 so the
        // division never uses zero. With base 36000 and observed 45000, the base bar spans 359 *
        // 36000 / 45000, about 287 points, and the observed bar fills the whole 359-point track.
        val max = maxOf(r.baseValue ?: 0L, r.observedValue, 1L).toFloat()
        canvas.drawText(r.label, left, y, style.tiny)
        canvas.drawRect(200f, top, right, top + 8f, style.chartTrackFill)
        // The base bar takes the upper half of the 8-point track and is skipped when the row has
        // no base.
        r.baseValue?.let { canvas.drawRect(200f, top, 200f + 359f * it / max, top + 4f, style.chartBaseFill) }
        // The excess colour is used only when observed is above base on a row that is not a
        // minimum. Minimum rows that exceed their base stay blue.
        val observedFill = if (!r.minimumRequired && r.baseValue != null && r.observedValue > r.baseValue) style.chartExcessFill else style.blueFill
        canvas.drawRect(200f, top + 4f, 200f + 359f * r.observedValue / max, top + 8f, observedFill)
        canvas.drawRect(200f, top, right, top + 8f, style.chartBorder)
        y += 12f
    }
    section("OBSERVACIONES")
    vm.warnings.forEach {
        canvas.drawText("- $it", left, y, style.small)
        y += 10f
    }
    // The footer uses a fixed baseline near the bottom of the page, whatever y has reached.
    canvas.drawText("Generado por Solar", left, 830f, style.chartFooterAccent)

    // The page must be finished before writeTo. The file name uses reportId, so generating again
    // with the same ID replaces the earlier file.
    document.finishPage(page)
    val file = File(context.cacheDir, "reporte_solar_$reportId.pdf")
    // use closes the output stream once writeTo returns, and document.close then releases the
    // PdfDocument.
    FileOutputStream(file).use { document.writeTo(it) }
    document.close()
    return file
}

/**
 * The authority must match a FileProvider that the app declares and whose paths cover the cache
 * dir, or getUriForFile throws. The read grant lets the app chosen in the chooser open the file.
 */
fun shareReportPdf(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "com.example.solarapp.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Compartir reporte PDF"))
}
