/*
 * Models a raw usage event and turns it into named SQL parameters. Labels are kept as a sorted
 * set, stored as one comma-joined column by LabelSetConverter, and hashed by computeLabelsHash, so
 * equal label sets give equal hashes whatever order they arrived in. withAppendedLabel builds a
 * new instance instead of changing this one and recomputes the hash; sqlParams then exposes the
 * fields under the parameter names a query binds.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Converter
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.SortedSet
import java.util.UUID

/**
 * One raw usage event reported by a product: a metric of a feature, with the product, protocol,
 * machine and licence it came from. The usage job moves these rows into org_usage.
 */
@Entity
@Table(name = "org_usage_dump")
class OrgUsageDump(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long = 0,
    val orgId: String,
    @Column(name = "metric") val name: String,
    @Column(name = "product") val productName: String?,
    eventTs: LocalDateTime,
    val durationMs: Long? = null,
    @Convert(converter = LabelSetConverter::class) val labels: SortedSet<String> = sortedSetOf(),
    @Column(name = "enclosing_product_name") val sourceName: String? = null,
    @Column(name = "enclosing_product_version") val cliVersion: String? = null,
    @Column(name = "source_ip") val machineIpAddress: String? = null,
    val licenseId: UUID? = null,
    @Column(name = "run_id") val secretCipherId: UUID? = null,
    @Column(name = "os_name") val productOs: String? = null,
    @Column(name = "os_version") val productOsVersion: String? = null,
    @Column(name = "os_arch") val arch: String? = null,
    val javaVersion: String? = null,
    val javaVendor: String? = null,
    @Column(name = "executor") val ciOrigin: String? = null,
    @Column(name = "protocol") val ralraroProtocol: String? = null,
    val labelsHash: String = computeLabelsHash(labels),
    val count: Long = 1,
) {
    /**
     * The event time comes in as the constructor argument eventTs and is kept as ts.
     */
    val ts: LocalDateTime = eventTs

    /** A copy with the label added, for example the licensee; null adds nothing. */
    fun withAppendedLabel(label: String?): OrgUsageDump {
        // A null, empty or blank label returns this same object unchanged.
        if (label.isNullOrBlank()) return this
        // Adding a label that is already present leaves the set the same size, because duplicates
        // collapse in a set.
        val appended = (labels + label).toSortedSet()
        // The copy keeps the id and every other field unchanged and gets a fresh labelsHash
        // computed from the new set.
        return OrgUsageDump(
            id, orgId, name, productName, ts, durationMs, appended, sourceName, cliVersion, machineIpAddress, licenseId,
            secretCipherId, productOs, productOsVersion, arch, javaVersion, javaVendor, ciOrigin, ralraroProtocol,
            computeLabelsHash(appended), count,
        )
    }

    /**
     * context is always bound as null, the licence and run UUIDs are bound as strings or null, and
     * labels are joined with commas in sorted order.
     */
    fun sqlParams(): Map<String, Any?> = mapOf(
        "org" to orgId, "product" to productName, "metric" to name, "protocol" to ralraroProtocol, "context" to null,
        "timestamp" to ts, "count" to count, "labels" to labels.joinToString(","), "labelsHash" to labelsHash,
        "enclosingProductName" to sourceName, "enclosingProductVersion" to cliVersion, "sourceIP" to machineIpAddress,
        "licenseId" to licenseId?.toString(), "runId" to secretCipherId?.toString(), "osName" to productOs,
        "osVersion" to productOsVersion, "osArch" to arch, "javaVersion" to javaVersion, "javaVendor" to javaVendor,
        "executor" to ciOrigin,
    )

    /**
     * Sorting before joining makes the hash independent of input order, so {b, a} and {a, b} hash
     * the same.
     */
    companion object {
        /** SHA-256 of the sorted labels joined by commas, in hex. */
        fun computeLabelsHash(labels: Set<String>): String =
            MessageDigest.getInstance("SHA-256").digest(labels.sorted().joinToString(",").toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}

@Converter
class LabelSetConverter : AttributeConverter<SortedSet<String>, String> {
    /**
     * A null set is stored as an empty string, and labels a and b are stored as "a,b".
     */
    override fun convertToDatabaseColumn(attribute: SortedSet<String>?): String = attribute.orEmpty().joinToString(",")

    /**
     * Null or empty column text gives an empty set, because splitting an empty string yields one
     * empty piece that the filter drops.
     */
    override fun convertToEntityAttribute(dbData: String?): SortedSet<String> = dbData.orEmpty().split(",").filter { it.isNotEmpty() }.toSortedSet()
}
