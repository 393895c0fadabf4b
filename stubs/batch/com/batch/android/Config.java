/*
 * Stand-in for the Batch push SDK's configuration (com.batch.android.Config): it keeps the API key it is given. Not
 * the real SDK; part of this project's stubs/.
 */
package com.batch.android;

public class Config {
    private final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }
}
