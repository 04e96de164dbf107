/*
 * Builds the fixed set of android.graphics.Paint objects used to draw a PDF report: text paints,
 * stroke paints for borders and rules, and fill paints for cards, headers and chart shapes. Each
 * paint is a public val created with its colour and either a text size or a stroke style and
 * width. The init block then runs passes over the text paints: first anti-aliasing and subpixel
 * text, then typeface passes in which a later list overwrites an earlier one. Paint is mutable, so
 * a change a caller makes to one of these paints applies to every later draw through the same
 * PdfStyle instance.
 */
package com.example.solarapp.ui.screens.reportes

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

class PdfStyle {
    /**
     * Both typefaces are created once per instance and are attached to text paints only in init;
     * no paint uses them directly at construction.
     */
    private val regularFont = Typeface.create("sans-serif", Typeface.NORMAL)
    private val mediumFont = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /**
     * The isFakeBoldText = true set here is cleared by the medium-font pass in init, so title ends
     * up drawn with mediumFont rather than with synthetic bold.
     */
    val title = Paint().apply { color = Color.rgb(20, 26, 20); textSize = 16.2f; isFakeBoldText = true }
    val section = Paint().apply { color = Color.rgb(245, 133, 35); textSize = 9.5f; isFakeBoldText = true }
    val sectionDark = Paint().apply { color = Color.rgb(11, 31, 51); textSize = 9.0f; isFakeBoldText = true }
    val body = Paint().apply { color = Color.rgb(44, 52, 44); textSize = 9.5f }
    val small = Paint().apply { color = Color.rgb(90, 99, 90); textSize = 8.4f }
    val smallBold = Paint().apply { color = Color.rgb(44, 52, 44); textSize = 8.4f; isFakeBoldText = true }
    val smallBoldAccent = Paint().apply { color = Color.rgb(245, 133, 35); textSize = 8.4f; isFakeBoldText = true }
    val tiny = Paint().apply { color = Color.rgb(90, 99, 90); textSize = 7.6f }
    /**
     * tinyBold is 6.8 units, smaller than tiny's 7.6, and after init it uses mediumFont rather
     * than synthetic bold.
     */
    val tinyBold = Paint().apply { color = Color.rgb(90, 99, 90); textSize = 6.8f; isFakeBoldText = true }
    val metric = Paint().apply { color = Color.rgb(20, 26, 20); textSize = 10.3f; isFakeBoldText = true }
    val metricAccent = Paint().apply { color = Color.rgb(245, 133, 35); textSize = 12.0f; isFakeBoldText = true }
    val logo = Paint().apply { color = Color.WHITE; textSize = 14.0f; isFakeBoldText = true }
    val logoSmall = Paint().apply { color = Color.WHITE; textSize = 5.5f; isFakeBoldText = true }
    val headerTitle = Paint().apply { color = Color.WHITE; textSize = 16.0f; isFakeBoldText = true }
    val headerTitleSmall = Paint().apply { color = Color.WHITE; textSize = 14.0f; isFakeBoldText = true }
    val headerBody = Paint().apply { color = Color.rgb(221, 230, 239); textSize = 9.0f }
    val headerSmall = Paint().apply { color = Color.rgb(221, 230, 239); textSize = 8.0f }
    val headerMeta = Paint().apply { color = Color.rgb(44, 52, 44); textSize = 8.5f; isFakeBoldText = true }
    /**
     * headerMetaSmall and headerIdSmall differ only in text size, and both end up with
     * regularFont.
     */
    val headerMetaSmall = Paint().apply { color = Color.rgb(90, 99, 90); textSize = 7.4f; isFakeBoldText = false }
    val headerIdSmall = Paint().apply { color = Color.rgb(90, 99, 90); textSize = 6.1f; isFakeBoldText = false }
    val identityTitle = Paint().apply { color = Color.rgb(245, 133, 35); textSize = 9.6f; isFakeBoldText = false }
    val identityLabel = Paint().apply { color = Color.rgb(84, 92, 84); textSize = 7.1f; isFakeBoldText = false }
    val identityValue = Paint().apply { color = Color.rgb(28, 34, 28); textSize = 8.4f; isFakeBoldText = true }
    val headerIdLabel = Paint().apply { color = Color.rgb(167, 196, 220); textSize = 7.0f; isFakeBoldText = true }
    val headerIdValue = Paint().apply { color = Color.WHITE; textSize = 8.4f; isFakeBoldText = true }

    /**
     * successText and dangerText are listed in both the medium and the final regular pass, so they
     * finish with regularFont.
     */
    val successText = Paint().apply { color = Color.rgb(38, 122, 82); textSize = 8.4f; isFakeBoldText = false }
    val dangerText = Paint().apply { color = Color.rgb(190, 58, 58); textSize = 8.4f; isFakeBoldText = false }
    val dangerInverse = Paint().apply { color = Color.WHITE; textSize = 8.0f; isFakeBoldText = true }

    /**
     * Stroke widths are in canvas units. The stroke paints, like every fill paint below, are not
     * in the anti-alias pass, so their edges keep the Paint() default.
     */
    val border = Paint().apply { color = Color.rgb(214, 220, 212); style = Paint.Style.STROKE; strokeWidth = 0.85f }
    val lightBorder = Paint().apply { color = Color.rgb(229, 231, 235); style = Paint.Style.STROKE; strokeWidth = 0.40f }
    val lightLine = Paint().apply { color = Color.rgb(229, 231, 235); style = Paint.Style.STROKE; strokeWidth = 0.60f }

    /**
     * cardFill and headerSoftFill share rgb(248, 250, 246), so each can be recoloured without
     * changing the other.
     */
    val cardFill = Paint().apply { color = Color.rgb(248, 250, 246); style = Paint.Style.FILL }
    val rowFill = Paint().apply { color = Color.rgb(251, 252, 254); style = Paint.Style.FILL }
    val metricFill = Paint().apply { color = Color.rgb(238, 243, 236); style = Paint.Style.FILL }
    val accentFill = Paint().apply { color = Color.rgb(245, 133, 35); style = Paint.Style.FILL }
    val blueFill = Paint().apply { color = Color.rgb(37, 99, 235); style = Paint.Style.FILL }
    val purpleFill = Paint().apply { color = Color.rgb(124, 58, 237); style = Paint.Style.FILL }
    val successFill = Paint().apply { color = Color.rgb(22, 163, 74); style = Paint.Style.FILL }
    val yellowFill = Paint().apply { color = Color.rgb(242, 183, 5); style = Paint.Style.FILL }
    val headerSoftFill = Paint().apply { color = Color.rgb(248, 250, 246); style = Paint.Style.FILL }
    val headerFill = Paint().apply { color = Color.rgb(11, 31, 51); style = Paint.Style.FILL }
    val headerIdFill = Paint().apply { color = Color.rgb(22, 58, 89); style = Paint.Style.FILL }
    val noteFill = Paint().apply { color = Color.rgb(255, 246, 232); style = Paint.Style.FILL }
    val dangerFill = Paint().apply { color = Color.rgb(190, 58, 58); style = Paint.Style.FILL }

    /**
     * The alpha of 46 out of 255 is about 18% opacity: 46 / 255 ≈ 0.18. The shadow therefore tints
     * what lies beneath it instead of hiding it.
     */
    val chartShadow = Paint().apply { color = Color.argb(46, 20, 24, 20); style = Paint.Style.FILL }
    val chartTrackFill = Paint().apply { color = Color.rgb(250, 251, 249); style = Paint.Style.FILL }
    val chartBaseFill = Paint().apply { color = Color.rgb(145, 190, 55); style = Paint.Style.FILL }
    val chartExcessFill = Paint().apply { color = Color.rgb(255, 139, 31); style = Paint.Style.FILL }
    val chartWorkerFill = Paint().apply { color = Color.rgb(220, 244, 229); style = Paint.Style.FILL }
    val chartEmployerFill = Paint().apply { color = Color.rgb(252, 225, 232); style = Paint.Style.FILL }
    val chartNeutralFill = Paint().apply { color = Color.rgb(238, 242, 248); style = Paint.Style.FILL }
    val chartBorder = Paint().apply { color = Color.rgb(118, 128, 112); style = Paint.Style.STROKE; strokeWidth = 0.70f }
    /**
     * Worker and employer shapes each pair a light fill (chartWorkerFill, chartEmployerFill) with
     * this darker border at 0.75 units, slightly thicker than chartBorder's 0.70.
     */
    val chartWorkerBorder = Paint().apply { color = Color.rgb(63, 145, 94); style = Paint.Style.STROKE; strokeWidth = 0.75f }
    val chartEmployerBorder = Paint().apply { color = Color.rgb(190, 58, 92); style = Paint.Style.STROKE; strokeWidth = 0.75f }
    val chartTitle = Paint().apply { color = Color.rgb(37, 82, 137); textSize = 8.5f; isFakeBoldText = false }
    val chartValueWhite = Paint().apply { color = Color.WHITE; textSize = 10.6f; isFakeBoldText = false }
    val chartValueDark = Paint().apply { color = Color.rgb(20, 26, 20); textSize = 9.8f; isFakeBoldText = false }
    val chartValueBlue = Paint().apply { color = Color.rgb(20, 78, 145); textSize = 10.2f; isFakeBoldText = false }
    val chartValueDanger = Paint().apply { color = Color.rgb(190, 58, 58); textSize = 10.2f; isFakeBoldText = false }
    /**
     * These four worker and employer text paints get anti-aliasing and subpixel text but are in no
     * typeface pass. They keep the default typeface and are the only text paints that still draw
     * with isFakeBoldText = true.
     */
    val chartWorkerValue = Paint().apply { color = Color.rgb(31, 122, 77); textSize = 9.8f; isFakeBoldText = true }
    val chartEmployerValue = Paint().apply { color = Color.rgb(180, 35, 79); textSize = 9.8f; isFakeBoldText = true }
    val chartWorkerText = Paint().apply { color = Color.rgb(31, 122, 77); textSize = 8.1f; isFakeBoldText = true }
    val chartEmployerText = Paint().apply { color = Color.rgb(180, 35, 79); textSize = 8.1f; isFakeBoldText = true }
    val chartFooterAccent = Paint().apply { color = Color.rgb(37, 82, 137); textSize = 7.9f; isFakeBoldText = false }
    val chartEmptyText = Paint().apply { color = Color.rgb(90, 99, 90); textSize = 7.9f; isFakeBoldText = false }

    /**
     * The passes must run after every val above is initialised; Kotlin runs property initialisers
     * and init blocks in declaration order, so moving this block above the properties would pass
     * nulls to listOf.
     */
    init {
        listOf(
            title, section, sectionDark, body, small, smallBold, smallBoldAccent, tiny, tinyBold,
            metric, metricAccent, logo, logoSmall, headerTitle, headerTitleSmall, headerBody,
            headerSmall, headerMeta, headerMetaSmall, headerIdSmall, identityTitle, identityLabel,
            identityValue, headerIdLabel, headerIdValue, successText, dangerText, dangerInverse,
            chartTitle, chartValueWhite, chartValueDark, chartValueBlue, chartValueDanger,
            chartWorkerValue, chartEmployerValue, chartWorkerText, chartEmployerText, chartFooterAccent, chartEmptyText
        ).forEach {
            // Subpixel text lets glyphs sit at fractional positions, which keeps spacing even at
            // the small sizes used here, 5.5 to 16.2 units.
            it.isAntiAlias = true
            it.isSubpixelText = true
        }

        // Typefaces are applied in order; later lists override earlier ones.
        listOf(
            body, small, tiny, headerBody, headerSmall, headerMetaSmall, headerIdSmall,
            identityLabel, identityTitle, chartTitle, chartValueWhite, chartValueDark,
            chartValueBlue, chartValueDanger, chartFooterAccent, chartEmptyText
        ).forEach { it.typeface = regularFont; it.isFakeBoldText = false }

        // In the medium pass every listed paint that was built with isFakeBoldText = true has it
        // set back to false, so bold-looking text comes from the medium weight instead. A paint
        // set to fake bold in its constructor but missing from this list keeps synthetic bold.
        listOf(
            title, section, sectionDark, smallBold, smallBoldAccent, tinyBold, metric, metricAccent, logo, logoSmall,
            headerTitle, headerTitleSmall, headerMeta, headerIdLabel, headerIdValue, identityValue,
            successText, dangerText, dangerInverse
        ).forEach { it.typeface = mediumFont; it.isFakeBoldText = false }

        // This final pass wins over earlier ones. For example, dangerText gets mediumFont at the
        // pass above and then regularFont here. The chart paints listed here were already set to
        // regularFont in the first pass, so for them it repeats the same values.
        listOf(successText, dangerText, chartTitle, chartValueWhite, chartValueDark, chartValueBlue, chartValueDanger, chartFooterAccent, chartEmptyText)
            .forEach { it.typeface = regularFont; it.isFakeBoldText = false }
    }
}
