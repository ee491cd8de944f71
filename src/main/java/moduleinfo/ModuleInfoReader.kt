package moduleinfo

import android.content.Context
import android.content.res.Resources
import com.google.gson.Gson
import com.se.module.exception.SEModuleInfoException
import com.se.module.exception.SEModuleInfoFileNotFoundException
import com.se.module.exception.SEModuleInfoFileParsingException
import com.se.module.semodulemanager.parser.model.SEModuleInfo

/**
 * Handles reading and parsing of module info.
 */
abstract class ModuleInfoReader {
    companion object {

        /**
         * Parses module info from JSON.
         * @param jsonString JSON input
         * @return parsed module info
         */
        fun parseModuleInfo(jsonString: String): SEModuleInfo {
            // Any Gson failure, such as malformed JSON, is rethrown as
            // SEModuleInfoFileParsingException with the cause attached.
            return try {
                val parsedInfo = Gson().fromJson(jsonString, SEModuleInfo::class.java)
                // Gson returns null for empty input; that case yields errorModuleInfo instead of
                // an exception.
                parsedInfo ?: SEModuleInfo.errorModuleInfo
            } catch (e: Exception) {
                // handle parsing exception
                throw SEModuleInfoFileParsingException(
                    "error during parsing json file",
                    "Android Module Manager",
                    "",
                    e
                )
            }
        }

        /**
         * Reads module info resource by module id.
         * @param context application context
         * @param moduleId target module id
         * @return SEModuleInfo or fallback model
         */
        fun loadModuleInfo(context: Context, moduleId: String): SEModuleInfo {
            val resources = context.resources
            val packageName = context.packageName
            // Example: module id "seanalytics" looks up the raw resource seanalytics_module_info.
            val resourceFileName = "${moduleId}_module_info"

            val rawResourceFileId = resources.getIdentifier(
                resourceFileName,
                "raw",
                packageName
            )

            // getIdentifier returns 0 when no raw resource with this name exists in the package.
            if (rawResourceFileId == 0) {
                // handle file not found
                throw SEModuleInfoFileNotFoundException(
                    "file not found as a resource",
                    "Android Module Manager",
                    "file id $resourceFileName in $packageName",
                    null
                )
            }

            return readRawResource(context, rawResourceFileId)
        }

        /**
         * Reads raw resource file and parses it into module info.
         * @param context application context
         * @param fileId raw resource id
         */
        fun readRawResource(context: Context, fileId: Int): SEModuleInfo {
            // The parsing exception is caught before the generic one, so it is wrapped again with
            // the resource name; a missing resource becomes SEModuleInfoFileNotFoundException, and
            // anything else becomes SEModuleInfoException.
            try {
                val inputStream = context.resources.openRawResource(fileId)
                // use closes the reader and the stream under it, also when reading fails.
                val moduleInfoJson = inputStream.bufferedReader().use { it.readText() }
                return parseModuleInfo(moduleInfoJson)
            } catch (e: SEModuleInfoFileParsingException) {
                // handle parsing exception
                throw SEModuleInfoFileParsingException(
                    "error during parsing json file",
                    "Android Module Manager",
                    context.resources.getResourceName(fileId),
                    e
                )
            } catch (e: Resources.NotFoundException) {
                // handle file not found
                throw SEModuleInfoFileNotFoundException(
                    "file not found as a resource",
                    "Android Module Manager",
                    "file id $fileId",
                    e
                )
            } catch (e: Exception) {
                // handle generic exception
                throw SEModuleInfoException(
                    "unknown issue during resources parsing",
                    "Android Module Manager",
                    "file id $fileId",
                    e
                )
            }
        }
    }
}
