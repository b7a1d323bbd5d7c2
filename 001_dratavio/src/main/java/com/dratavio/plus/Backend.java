/*
 * Runs named server actions with JSON data and reports demo mode.
 */
package com.dratavio.plus;

import org.json.JSONObject;

interface Backend {
    JSONObject call(String action, JSONObject data) throws Exception;
    boolean demo();
}
