/*
 * A stateless singleton used as a no-argument function that saves user settings through Config.
 */
package wyvern.client

object SaveUserSettingsAction : ()->Unit {
    override fun invoke() {
        Config.saveUserSettings()
    }
}//SaveUserSettingsAction
