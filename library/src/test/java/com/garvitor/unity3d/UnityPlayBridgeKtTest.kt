/*
 * Checks the extensions that turn strings and JSON into maps and maps back into JSON, including
 * bad input and nested values.
 */
package com.garvitor.unity3d

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityPlayBridgeKtTest {

    @Test
    fun stringAndJsonBecomeMaps() {
        // Null, empty and unparsable strings all give an empty object instead of throwing.
        for (bad in listOf(null, "", "not json")) assertEquals("{}", bad.toUnityJson().toString())
        val json = JSONObject("""{"i":1,"d":1.5,"s":"t","b":true,"n":null,"o":{"c":2},"a":[1]}""").put("f", 2.5f as Any)
        // Whole numbers come back as Long and a Float is widened to Double. Nested objects and
        // arrays become their JSON text, and JSON null stays JSONObject.NULL.
        assertEquals(mapOf("i" to 1L, "d" to 1.5, "s" to "t", "b" to true, "n" to JSONObject.NULL, "o" to """{"c":2}""",
            "a" to "[1]", "f" to 2.5), json.toUnityMap())
        assertEquals(emptyMap<String, Any>(), (null as JSONObject?).toUnityMap())
        assertEquals(mapOf("x" to 1L), """{"x":1}""".toUnityMap())
        assertEquals(emptyMap<String, Any>(), "[1]".toUnityMap())
    }

    @Test
    fun mapsBecomeJsonInTheGivenObject() {
        val source = JSONObject("""{"old":0,"v":0}""")
        val map = mapOf("v" to 3, "l" to listOf(1, "a"), "arr" to arrayOf(2), "j" to JSONObject("""{"k":1}"""),
            "ja" to JSONArray("[1]"), "n" to null)
        assertSame(source, map.toUnityJson(source))
        // Keys already in the target survive and v is overwritten. The null entry is left out.
        // Lists and arrays become JSON arrays, but JSONObject and JSONArray values are stored as
        // text.
        assertEquals("""{"old":0,"v":3,"l":[1,"a"],"arr":[2],"j":"{\"k\":1}","ja":"[1]"}""", source.toString())
        assertEquals("{}", (null as Map<String, Any?>?).toUnityJsonString(JSONObject("""{"a":1}""")))
        assertEquals("""{"a":1,"b":2}""", mapOf("b" to 2).toUnityJsonString(JSONObject("""{"a":1}""")))
    }
}
