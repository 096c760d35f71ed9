/*
 * Bridges a Flutter method channel named "miroro" to Android package queries, app and store
 * launching, FileProvider URIs and speech recognition. Each call enters onMethodCall, which
 * switches on the method name, usually parses a JSON string argument into a map with Gson, and
 * answers through the channel's Result. Speech recognition is asynchronous: the Result is kept in
 * pendingResult, the recognizer activity starts with request code 444, and onActivityResult
 * completes it later. Because binding is lateinit, any method touching binding.activity needs
 * onAttachedToActivity to have run first.
 */
package miroro

import android.content.Intent
import android.content.pm.PackageManager.NameNotFoundException
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import voicerecognition.VoiceRecognitionHelper
import java.io.File

class MiroroPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener {
  // channels
  private lateinit var channel: MethodChannel

  // others
  private lateinit var binding: ActivityPluginBinding
  private val gson = Gson()

  /**
   * Held only between startVoiceRecognition and its activity result, then cleared so the same
   * Result is never answered twice.
   */
  private var pendingResult: Result? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "miroro")
    channel.setMethodCallHandler(this)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {

    // Only request code 444, the one passed by startVoiceRecognition, is matched; its intent is
    // parsed by VoiceRecognitionHelper and sent back.
    when (requestCode) {
      444 -> {
        pendingResult?.success(VoiceRecognitionHelper.getInstance().parseResult(intent))
        pendingResult = null
      }
    }

    return true
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.binding = binding
    // Registering here is what routes activity results to onActivityResult.
    this.binding.addActivityResultListener(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }

      "isInstalledPackage" -> {
        val packageName = call.arguments as String

        try {
          // A missing package throws NameNotFoundException, which is answered as false; any other
          // failure becomes a channel error.
          binding.activity.packageManager.getPackageInfo(packageName, 0)
          result.success(true)
        } catch (e: NameNotFoundException) {
          Log.e("MiroroPlugin", "isInstalledPackage() ${e.message}", e)
          result.success(false)
        } catch (e: Throwable) {
          result.error("isInstalledPackage", e.message, e)
        }
      }

      "queryPackageByIntent" -> {
        try {
          val json =  call.arguments as String
          // For example {"action":"android.intent.action.SEND"} gives a map whose "action" entry
          // becomes the intent action.
          val parameter = gson.fromJson(json, Map::class.java)
          val action = parameter!!["action"] as String

          val intent = Intent().apply {
            this.action = action
            // The wildcard MIME type lets activities declaring any data type match the query.
            this.type = "*/*"
          }

          val packages = binding.activity.packageManager.queryIntentActivities(intent, 0)

          // The reply is a JSON array string such as [{"packageName":"a.b"}], with one entry per
          // matching activity, so a package with several matches appears several times.
          result.success(gson.toJson(packages.map {
            mapOf("packageName" to it.activityInfo.packageName)
          }).toString())
        } catch (e: Throwable) {
          result.error("queryPackageByIntent", e.message, e)
        }
      }

      "startVoiceRecognition" -> {
        pendingResult = result
        binding.activity.startActivityForResult(VoiceRecognitionHelper.getInstance().createIntent(), 444)
      }

      "openApp" -> {
        try {
          val json =  call.arguments as String
          val parameter = gson.fromJson(json, Map::class.java)

          val openStore = parameter!!["openStore"] as Boolean

          // True opens the store details page for packageName; false starts the app's launch
          // intent.
          if(openStore) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=${parameter["packageName"]}")
            binding.activity.startActivity(intent)
          } else {
            val pm = binding.activity.packageManager
            val launchApp = pm.getLaunchIntentForPackage(parameter["packageName"] as String)
            // When the package has no launch intent nothing starts, yet success(null) is still
            // sent.
            launchApp?.apply {
              flags = Intent.FLAG_ACTIVITY_NEW_TASK
              binding.activity.startActivity(launchApp)
            }
          }
          result.success(null)
        } catch (e: Throwable) {
          result.error("openApp", e.message, e)
        }
      }

      "getUriForFile" -> {
        val json =  call.arguments as String
        val parameter = gson.fromJson(json, Map::class.java)

        try {
          val context = binding.activity.applicationContext
          val authority = parameter!!["authority"] as String
          val filePath = parameter["filePath"] as String

          // FileProvider throws when the authority or path doesn't match its configuration, which
          // is caught and reported as an error.
          val uri = FileProvider.getUriForFile(context, authority, File(filePath))
          result.success(uri.toString())
        } catch (e: Throwable) {
          result.error("getUriForFile", e.message, e)
        }
      }

      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onDetachedFromActivity() {
    binding.removeActivityResultListener(this)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // A configuration change delivers a new binding, so the listener is registered on it again.
    this.binding = binding
    this.binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }
}
