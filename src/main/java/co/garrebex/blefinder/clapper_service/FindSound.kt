/*
 * Stored choices are looked up by constant name, so renaming a constant breaks saved values.
 */
package co.garrebex.blefinder.clapper_service

/** The alert sounds, stored by name under flutter.kFindSound; [sound] is the asset path. */
enum class FindSound(val sound: String) {
  whistle("whistle.wav"),
  none(""),
}
