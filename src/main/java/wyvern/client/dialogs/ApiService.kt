package wyvern.client.dialogs

import wyvern.client.Config

/**
 * The first property that is set wins: api.service.url (a base URL, e.g. a stand-in on this
 * machine), then local, then staging. If none is set, the production URL is used. The value is
 * fixed once, when it is first read.
 */
val API_SERVICE_URL = when {
	Config.hasProperty("api.service.url") -> Config.getProperty("api.service.url")!!
	Config.isPropertySet("local.api.service") -> "https://wyvern-api-local.examplestudio.example"
	Config.isPropertySet("staging.api.service") -> "https://wyvern-api-staging.examplestudio.example"
	else -> "https://wyvern-api.examplestudio.example"
}
