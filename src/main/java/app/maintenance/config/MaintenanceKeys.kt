/*
 * Holds fifteen text keys whose names group them into update, planned decommission, effective
 * decommission and under-maintenance texts. Each key defaults to an empty string, so callers can
 * set only the ones they need. equals, hashCode and toString all walk the same fifteen fields in
 * declaration order, so a new property must be added to all three. A property left out of equals
 * lets objects that differ in it compare equal, and one missing from toString simply never prints.
 */
package app.maintenance.config

/**
 * Every property is a var, so an instance stored as a map key or set element must not be changed
 * after insertion, because hashCode reads these fields and the stored bucket would no longer
 * match.
 */
class MaintenanceKeys(
    var updateAvailable: String = "",
    var gettingBetter: String = "",
    var forceUpdateMessage: String = "",
    var updateNow: String = "",
    var plannedDecommissionTitle: String = "",
    var plannedDecommissionMessageGeneric: String = "",
    var plannedDecommissionMessageNewApp: String = "",
    var plannedDecommissionDiscover: String = "",
    var plannedDecommissionKeepUsing: String = "",
    var effectiveDecommissionTitle: String = "",
    var effectiveDecommissionMessage: String = "",
    var effectiveDecommissionDiscover: String = "",
    var underMaintenanceTitle: String = "",
    var underMaintenanceMessage: String = "",
    var underMaintenanceProceed: String = "",    
)
{
    override fun equals(other: Any?): Boolean
    {
        // The identity check skips the fifteen string comparisons when both references point to
        // the same object.
        if (this === other) return true
        // Any value that is not a MaintenanceKeys, null included, is unequal.
        if (other !is MaintenanceKeys) return false

        // Fields are compared with structural string equality, and the method returns false at the
        // first mismatch, so later fields are not read.
        if (updateAvailable != other.updateAvailable) return false
        if (gettingBetter != other.gettingBetter) return false
        if (forceUpdateMessage != other.forceUpdateMessage) return false
        if (updateNow != other.updateNow) return false
        if (plannedDecommissionTitle != other.plannedDecommissionTitle) return false
        if (plannedDecommissionMessageGeneric != other.plannedDecommissionMessageGeneric) return false
        if (plannedDecommissionMessageNewApp != other.plannedDecommissionMessageNewApp) return false
        if (plannedDecommissionDiscover != other.plannedDecommissionDiscover) return false
        if (plannedDecommissionKeepUsing != other.plannedDecommissionKeepUsing) return false
        if (effectiveDecommissionTitle != other.effectiveDecommissionTitle) return false
        if (effectiveDecommissionMessage != other.effectiveDecommissionMessage) return false
        if (effectiveDecommissionDiscover != other.effectiveDecommissionDiscover) return false
        if (underMaintenanceTitle != other.underMaintenanceTitle) return false
        if (underMaintenanceMessage != other.underMaintenanceMessage) return false
        if (underMaintenanceProceed != other.underMaintenanceProceed) return false

        return true
    }

    override fun hashCode(): Int
    {
        // Folds the field hashes with a multiplier of 31, wrapping silently on Int overflow; for
        // example, if the first two hashes were 1 and 2, the running value after two steps is 31 *
        // 1 + 2 = 33.
        var result = updateAvailable.hashCode()
        result = 31 * result + gettingBetter.hashCode()
        result = 31 * result + forceUpdateMessage.hashCode()
        result = 31 * result + updateNow.hashCode()
        result = 31 * result + plannedDecommissionTitle.hashCode()
        result = 31 * result + plannedDecommissionMessageGeneric.hashCode()
        result = 31 * result + plannedDecommissionMessageNewApp.hashCode()
        result = 31 * result + plannedDecommissionDiscover.hashCode()
        result = 31 * result + plannedDecommissionKeepUsing.hashCode()
        result = 31 * result + effectiveDecommissionTitle.hashCode()
        result = 31 * result + effectiveDecommissionMessage.hashCode()
        result = 31 * result + effectiveDecommissionDiscover.hashCode()
        result = 31 * result + underMaintenanceTitle.hashCode()
        result = 31 * result + underMaintenanceMessage.hashCode()
        result = 31 * result + underMaintenanceProceed.hashCode()

        return result
    }

    /**
     * The output starts with the label SEMaintenanceInformationKeys rather than the class name,
     * and it prints each value unquoted after its field name.
     */
    override fun toString(): String {
        return "SEMaintenanceInformationKeys(" +
                "updateAvailable=$updateAvailable, " +
                "gettingBetter=$gettingBetter, " +
                "forceUpdateMessage=$forceUpdateMessage, " +
                "updateNow=$updateNow, " +
                "plannedDecommissionTitle=$plannedDecommissionTitle, " +
                "plannedDecommissionMessageGeneric=$plannedDecommissionMessageGeneric, " +
                "plannedDecommissionMessageNewApp=$plannedDecommissionMessageNewApp, " +
                "plannedDecommissionDiscover=$plannedDecommissionDiscover, " +
                "plannedDecommissionKeepUsing=$plannedDecommissionKeepUsing, " +
                "effectiveDecommissionTitle=$effectiveDecommissionTitle, " +
                "effectiveDecommissionMessage=$effectiveDecommissionMessage, " +
                "effectiveDecommissionDiscover=$effectiveDecommissionDiscover, " +
                "underMaintenanceTitle=$underMaintenanceTitle, " +
                "underMaintenanceMessage=$underMaintenanceMessage, " +
                "underMaintenanceProceed=$underMaintenanceProceed)"
    }
}
