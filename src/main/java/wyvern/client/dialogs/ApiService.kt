package wyvern.client.dialogs

import wyvern.client.Config

/**
 * The first property that is set wins, so local takes priority over staging. If neither is set,
 * the production URL is used. The value is fixed once, when it is first read.
 */
val API_SERVICE_URL = when {
	Config.isPropertySet("local.api.service") -> "https://wyvern-api-local.examplestudio.example"
	Config.isPropertySet("staging.api.service") -> "https://wyvern-api-staging.examplestudio.example"
	else -> "https://wyvern-api.examplestudio.example"
}
