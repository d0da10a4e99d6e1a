package com.dalrodor.wyvern

/**
 * Centralized configuration for secrets and API keys, loaded from environment variables.
 */
object SecretConfig {
    
    /**
     * Facebook-related secrets
     */
    object Facebook {
        /**
         * Facebook App Secret
         */
        val APP_SECRET: String by lazy {
            // Read on first access, so a missing variable fails only when the secret is used. A
            // throwing initializer is not cached, so the next access reads the environment again.
            System.getenv("WYVERN_FACEBOOK_APP_SECRET") 
                ?: throw IllegalStateException("WYVERN_FACEBOOK_APP_SECRET environment variable not set")
        }
    }
    
    /**
     * Steam-related secrets  
     */
    object Steam {
        /**
         * Steam Publisher API Key
         */
        val PUBLISHER_API_KEY: String by lazy {
            System.getenv("WYVERN_STEAM_PUBLISHER_API_KEY")
                ?: throw IllegalStateException("WYVERN_STEAM_PUBLISHER_API_KEY environment variable not set")
        }
    }
    
    /**
     * Twitter-related secrets
     */
    object Twitter {
        /**
         * Twitter Consumer API Secret
         */
        val CONSUMER_API_SECRET: String by lazy {
            System.getenv("WYVERN_TWITTER_CONSUMER_SECRET")
                ?: throw IllegalStateException("WYVERN_TWITTER_CONSUMER_SECRET environment variable not set")
        }
    }
    
    /**
     * Validates that all required secrets are available.
     * 
     * @return List of missing environment variables, empty if all are present
     */
    fun validateSecretsAvailable(): List<String> {
        val missingSecrets = mutableListOf<String>()
        
        // Each secret is checked on its own so every missing name is reported, not just the first.
        try {
            Facebook.APP_SECRET
        } catch (e: IllegalStateException) {
            missingSecrets.add("WYVERN_FACEBOOK_APP_SECRET")
        }
        
        try {
            Steam.PUBLISHER_API_KEY
        } catch (e: IllegalStateException) {
            missingSecrets.add("WYVERN_STEAM_PUBLISHER_API_KEY")
        }
        
        try {
            Twitter.CONSUMER_API_SECRET
        } catch (e: IllegalStateException) {
            missingSecrets.add("WYVERN_TWITTER_CONSUMER_SECRET")
        }
        
        return missingSecrets
    }
    
    /**
     * Returns the value of the environment variable [envVar], or [fallback] if it is not set.
     */
    fun getSecretWithFallback(envVar: String, fallback: String): String {
        // Only an unset variable yields fallback; a variable set to an empty value is returned as
        // is.
        return System.getenv(envVar) ?: fallback
    }
}
