/*
 * Holds the app's current store link, its version code and optional text keys, with value equality
 * over all three fields: two configurations are equal when their contents match.
 */
package app.maintenance.config

class MaintenanceConfiguration(
var currentAppStoreLink: String,
var currentAppVersionCode: Int,
var keys: MaintenanceKeys? = null
)
{
    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        if (other !is MaintenanceConfiguration) return false

        if (currentAppStoreLink != other.currentAppStoreLink) return false
        if (currentAppVersionCode != other.currentAppVersionCode) return false
        if (keys != other.keys) return false

        return true
    }

    override fun hashCode(): Int
    {
        var result = currentAppStoreLink.hashCode()
        result = 31 * result + currentAppVersionCode.hashCode()
        // Null keys add 0 here, which is consistent with equals, where two null keys count as
        // equal.
        result = 31 * result + (keys?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String
    {
        return "SEMaintenanceInformationConfiguration(" +
                "currentAppStoreLink=$currentAppStoreLink, " +
                "currentAppVersionCode=$currentAppVersionCode, " +
                "keys=$keys)"
    }

}
