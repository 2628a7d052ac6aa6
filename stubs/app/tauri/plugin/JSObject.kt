// Stand-in for the Tauri host's JSObject (app.tauri.plugin): a JSON object, on org.json's
// JSONObject, whose put calls this plug-in makes.
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()

    constructor(json: String) : super(json)
}
