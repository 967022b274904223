/*
 * Hosts one Lua script plugin described by a TOML table. It builds a LuaJ VM that holds a JSON
 * module, a ZhaoDiceSDK bridge table and, on the "shiki" platform, a compatibility shim, then runs
 * the script. It reads the script's msg_order, commands and replaces tables into
 * trigger-to-function-name maps. Callers route messages through invoke (keyword prefixes),
 * invokeCommand (exact command names) or invokeReplace (case-insensitive prefixes), and each of
 * these ends in runLuaFun. runLuaFun packs the message into a Lua table, calls the named global
 * function between valuesManager.open and close, and returns its string result or null. The VM and
 * the draw-handle map are held through soft references, so either can be rebuilt after garbage
 * collection, while the lifecycle map and stack stay on the item.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.calculation.ZHTranslate
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.draw.DrawData
import astral.dice.receive.MessageReceived
import com.moandjiezana.toml.Toml
import java.lang.ref.SoftReference
import java.util.Stack
import java.util.UUID
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaBoolean
import org.luaj.vm2.LuaInteger
import org.luaj.vm2.LuaString
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.LibFunction
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.ThreeArgFunction
import org.luaj.vm2.lib.TwoArgFunction
import org.luaj.vm2.lib.jse.JsePlatform

/**
 * One instance per loaded script. Construction runs the script once through getLuaVM and fills the
 * three trigger maps. The maps are not refilled later, even when the VM is rebuilt.
 */
class CustomLuaPluginItem(val data: Toml, val diceFunctions: DiceFunctions, val valuesManager: ValuesManager)
{
    /**
     * Cached VM, read only through getLuaVM. Because it is a soft reference, the collector may
     * clear it under memory pressure. The next call then builds a fresh VM and reruns the script's
     * top level, which loses any Lua global state the script had built up.
     */
    private var global: SoftReference<Globals?>? = null
    /**
     * Compared only against "shiki". That value makes getLuaVM load the compatibility shim and
     * makes runLuaFun rewrite placeholders in results. Any other value, including the empty
     * default, skips both.
     */
    private val platform = data.getString("platform", "")
    val lua: String = data.getString("lua", "")
    val name: String = data.getString("name", "")
    /**
     * Only controls whether runLuaFun prints stack traces. invoke and invokeCommand print errors
     * whatever this flag is set to.
     */
    val debug: Boolean = data.getBoolean("debug", false)

    /**
     * Filled from the script's msg_order table, mapping an input prefix to the name of a global
     * Lua function. An empty key matches every input in invoke.
     */
    val keywords = HashMap<String, String>()
    /**
     * Filled from the script's commands table and looked up by exact command name in
     * invokeCommand.
     */
    val commands = HashMap<String, String>()
    /**
     * Filled from the script's replaces table. invokeReplace matches these keys case-insensitively
     * against the start of the message text.
     */
    val replaceHooks = HashMap<String, String>()
    /**
     * Maps UUID handles handed out by ZhaoDiceSDK.draw.open to DrawData. If the collector clears
     * this map, earlier handles stop resolving and the draw functions return nil for them.
     */
    private var drawReferences: SoftReference<HashMap<String, DrawData>>? = null

    /**
     * Backing store for ZhaoDiceSDK.lifecycle.read and write, keyed by Lua integers. It is a field
     * of this item rather than of the VM, so its values survive a VM rebuild.
     */
    val lifecycleValue = HashMap<Long, LuaValue>()
    /**
     * Backing stack for ZhaoDiceSDK.lifecycle.push and pop. Like lifecycleValue, it outlives any
     * single VM.
     */
    val lifecycleStack = Stack<LuaValue>()

    init {
        // Fails construction before any VM work when the TOML lacks either the script source or
        // the plugin name. The non-short-circuit or still checks both.
        if (lua.isEmpty() or name.isEmpty()) {
            throw IllegalStateException("lua and name cannot be empty")
        }
        // Runs the script once here, so syntax or runtime errors in its top level surface as a
        // constructor exception.
        val vm = getLuaVM()

        // Collect the trigger tables declared by the script
        vm.get("msg_order").also {
            // A missing or non-table global is skipped silently, leaving the map empty. Inside a
            // table, any key or value that checkjstring rejects throws and aborts construction.
            if (it.istable()) {
                val tables = it.checktable()
                for (key in tables.keys()) {
                    val trigger = key.checkjstring()
                    // rawget bypasses any metatable the script set on the table, so only entries
                    // actually stored in it are read.
                    val functionName = tables.rawget(key).checkjstring()
                    keywords[trigger] = functionName
                }
            }
        }
        // Same extraction as msg_order, feeding the exact-name command map.
        vm.get("commands").also {
            if (it.istable()) {
                val tables = it.checktable()
                for (key in tables.keys()) {
                    val trigger = key.checkjstring()
                    val functionName = tables.rawget(key).checkjstring()
                    commands[trigger] = functionName
                }
            }
        }
        // Same extraction again, feeding the prefix-replacement map.
        vm.get("replaces").also {
            if (it.istable()) {
                val tables = it.checktable()
                for (key in tables.keys()) {
                    val trigger = key.checkjstring()
                    val functionName = tables.rawget(key).checkjstring()
                    replaceHooks[trigger] = functionName
                }
            }
        }

        println("loaded lua keywords = $keywords, commands = $commands, replaces = $replaceHooks")
    }

    /**
     * Returns the cached VM, or builds a new one on first use or after the soft reference was
     * cleared. Building loads the json global, sets ZhaoDiceSDK, optionally runs the shiki shim
     * and finally runs the user script. The VM is cached only after the script ran without
     * throwing, so a failing script is retried on every call.
     */
    private fun getLuaVM(): Globals {

        // A cleared or never-set reference yields null, which falls through to the rebuild below.
        var vm = try {
            global?.get()
        } catch (e: Throwable) {
            null
        }

        if (vm == null) {
            // standardGlobals provides the full JSE standard libraries, including os, which the
            // shiki shim relies on for os.date.
            vm = JsePlatform.standardGlobals()!!
            // A fresh SDK table is built for each VM, so its closures capture this item and see
            // the current diceFunctions and valuesManager.
            val sdk = getSystemSDK()
            // The embedded chunk ends with "return json", so calling it yields the module table,
            // which is then exposed as the global json. The shim's getUserToday and setUserToday
            // depend on it.
            vm.set("json", vm.load("""
-----------------------------------------------------------------------------
-- JSON4Lua: JSON encoding / decoding support for the Lua language.
-- json Module.
-- Author: Sam Sample
-- Homepage: http://json4lua.example/
-- Version: 1.0.0
-- This module is released under the MIT License (MIT).
-- Please see LICENCE.txt for details.
--
-- USAGE:
-- This module exposes two functions:
--   json.encode(o)
--     Returns the table / string / boolean / number / nil / json.null value as a JSON-encoded string.
--   json.decode(json_string)
--     Returns a Lua object populated with the data encoded in the JSON string json_string.
--
-- REQUIREMENTS:
--   compat-5.1 if using Lua 5.0
--
-- CHANGELOG
--   0.9.20 Introduction of local Lua functions for private functions (removed _ function prefix). 
--          Fixed Lua 5.1 compatibility issues.
--      Introduced json.null to have null values in associative arrays.
--          json.encode() performance improvement (more than 50%) through table.concat rather than ..
--          Introduced decode ability to ignore /**/ comments in the JSON string.
--   0.9.10 Fix to array encoding / decoding to correctly manage nil/null values in arrays.
-----------------------------------------------------------------------------
 
-----------------------------------------------------------------------------
-- Imports and dependencies
-----------------------------------------------------------------------------
local math = require('math')
local string = require("string")
local table = require("table")
 
-----------------------------------------------------------------------------
-- Module declaration
-----------------------------------------------------------------------------
local json = {}             -- Public namespace
local json_private = {}     -- Private namespace
 
-- Public constants                                                            
json.EMPTY_ARRAY={}                                                           
json.EMPTY_OBJECT={}
 
-- Public functions
 
-- Private functions
local decode_scanArray
local decode_scanComment
local decode_scanConstant
local decode_scanNumber
local decode_scanObject
local decode_scanString
local decode_scanWhitespace
local encodeString
local isArray
local isEncodable
 
-----------------------------------------------------------------------------
-- PUBLIC FUNCTIONS
-----------------------------------------------------------------------------
--- Encodes an arbitrary Lua object / variable.
-- @param v The Lua object / variable to be JSON encoded.
-- @return String containing the JSON encoding in internal Lua string format (i.e. not unicode)
function json.encode (v)
  -- Handle nil values
  if v==nil then
    return "null"
  end
  
  local vtype = type(v)
 
  -- Handle strings
  if vtype=='string' then    
    return '"' .. json_private.encodeString(v) .. '"'     -- Need to handle encoding in string
  end
  
  -- Handle booleans
  if vtype=='number' or vtype=='boolean' then
    return tostring(v)
  end
  
  -- Handle tables
  if vtype=='table' then
    local rval = {}
    -- Consider arrays separately
    local bArray, maxCount = isArray(v)
    if bArray then
      for i = 1,maxCount do
        table.insert(rval, json.encode(v[i]))
      end
    else  -- An object, not an array
      for i,j in pairs(v) do
        if isEncodable(i) and isEncodable(j) then
          table.insert(rval, '"' .. json_private.encodeString(i) .. '":' .. json.encode(j))
        end
      end
    end
    if bArray then
      return '[' .. table.concat(rval,',') ..']'
    else
      return '{' .. table.concat(rval,',') .. '}'
    end
  end
  
  -- Handle null values
  if vtype=='function' and v==json.null then
    return 'null'
  end
  
  assert(false,'encode attempt to encode unsupported type ' .. vtype .. ':' .. tostring(v))
end
 
 
--- Decodes a JSON string and returns the decoded value as a Lua data structure / value.
-- @param s The string to scan.
-- @param [startPos] Optional starting position where the JSON string is located. Defaults to 1.
-- @param Lua object, number The object that was scanned, as a Lua table / string / number / boolean or nil,
-- and the position of the first character after
-- the scanned JSON object.
function json.decode(s, startPos)
  startPos = startPos and startPos or 1
  startPos = decode_scanWhitespace(s,startPos)
  assert(startPos<=string.len(s), 'Unterminated JSON encoded object found at position in [' .. s .. ']')
  local curChar = string.sub(s,startPos,startPos)
  -- Object
  if curChar=='{' then
    return decode_scanObject(s,startPos)
  end
  -- Array
  if curChar=='[' then
    return decode_scanArray(s,startPos)
  end
  -- Number
  if string.find("+-0123456789.e", curChar, 1, true) then
    return decode_scanNumber(s,startPos)
  end
  -- String
  if curChar==[["]] or curChar==[[']] then
    return decode_scanString(s,startPos)
  end
  if string.sub(s,startPos,startPos+1)=='/*' then
    return json.decode(s, decode_scanComment(s,startPos))
  end
  -- Otherwise, it must be a constant
  return decode_scanConstant(s,startPos)
end
--- The null function allows one to specify a null value in an associative array (which is otherwise
-- discarded if you set the value with 'nil' in Lua. Simply set t = { first=json.null }
function json.null()
  return json.null -- so json.null() will also return null ;-)
end
-----------------------------------------------------------------------------
-- Internal, PRIVATE functions.
-- Following a Python-like convention, I have prefixed all these 'PRIVATE'
-- functions with an underscore.
-----------------------------------------------------------------------------
--- Scans an array from JSON into a Lua object
-- startPos begins at the start of the array.
-- Returns the array and the next starting position
-- @param s The string being scanned.
-- @param startPos The starting position for the scan.
-- @return table, int The scanned array as a table, and the position of the next character to scan.
function decode_scanArray(s,startPos)
  local array = {}  -- The return value
  local stringLen = string.len(s)
  assert(string.sub(s,startPos,startPos)=='[','decode_scanArray called but array does not start at position ' .. startPos .. ' in string:\n'..s )
  startPos = startPos + 1
  -- Infinite loop for array elements
  local index = 1
  repeat
    startPos = decode_scanWhitespace(s,startPos)
    assert(startPos<=stringLen,'JSON String ended unexpectedly scanning array.')
    local curChar = string.sub(s,startPos,startPos)
    if (curChar==']') then
      return array, startPos+1
    end
    if (curChar==',') then
      startPos = decode_scanWhitespace(s,startPos+1)
    end
    assert(startPos<=stringLen, 'JSON String ended unexpectedly scanning array.')
    object, startPos = json.decode(s,startPos)
    array[index] = object
    index = index + 1
  until false
end
--- Scans a comment and discards the comment.
-- Returns the position of the next character following the comment.
-- @param string s The JSON string to scan.
-- @param int startPos The starting position of the comment
function decode_scanComment(s, startPos)
  assert( string.sub(s,startPos,startPos+1)=='/*', "decode_scanComment called but comment does not start at position " .. startPos)
  local endPos = string.find(s,'*/',startPos+2)
  assert(endPos~=nil, "Unterminated comment in string at " .. startPos)
  return endPos+2  
end
--- Scans for given constants: true, false or null
-- Returns the appropriate Lua type, and the position of the next character to read.
-- @param s The string being scanned.
-- @param startPos The position in the string at which to start scanning.
-- @return object, int The object (true, false or nil) and the position at which the next character should be 
-- scanned.
function decode_scanConstant(s, startPos)
  local consts = { ["true"] = true, ["false"] = false, ["null"] = nil }
  local constNames = {"true","false","null"}
  for i,k in pairs(constNames) do
    if string.sub(s,startPos, startPos + string.len(k) -1 )==k then
      return consts[k], startPos + string.len(k)
    end
  end
  assert(nil, 'Failed to scan constant from string ' .. s .. ' at starting position ' .. startPos)
end
--- Scans a number from the JSON encoded string.
-- (in fact, also is able to scan numeric +- eqns, which is not
-- in the JSON spec.)
-- Returns the number, and the position of the next character
-- after the number.
-- @param s The string being scanned.
-- @param startPos The position at which to start scanning.
-- @return number, int The extracted number and the position of the next character to scan.
function decode_scanNumber(s,startPos)
  local endPos = startPos+1
  local stringLen = string.len(s)
  local acceptableChars = "+-0123456789.e"
  while (string.find(acceptableChars, string.sub(s,endPos,endPos), 1, true)
  and endPos<=stringLen
  ) do
    endPos = endPos + 1
  end
  local stringValue = 'return ' .. string.sub(s,startPos, endPos-1)
  local stringEval = load(stringValue)
  assert(stringEval, 'Failed to scan number [ ' .. stringValue .. '] in JSON string at position ' .. startPos .. ' : ' .. endPos)
  return stringEval(), endPos
end
--- Scans a JSON object into a Lua object.
-- startPos begins at the start of the object.
-- Returns the object and the next starting position.
-- @param s The string being scanned.
-- @param startPos The starting position of the scan.
-- @return table, int The scanned object as a table and the position of the next character to scan.
function decode_scanObject(s,startPos)
  local object = {}
  local stringLen = string.len(s)
  local key, value
  assert(string.sub(s,startPos,startPos)=='{','decode_scanObject called but object does not start at position ' .. startPos .. ' in string:\n' .. s)
  startPos = startPos + 1
  repeat
    startPos = decode_scanWhitespace(s,startPos)
    assert(startPos<=stringLen, 'JSON string ended unexpectedly while scanning object.')
    local curChar = string.sub(s,startPos,startPos)
    if (curChar=='}') then
      return object,startPos+1
    end
    if (curChar==',') then
      startPos = decode_scanWhitespace(s,startPos+1)
    end
    assert(startPos<=stringLen, 'JSON string ended unexpectedly scanning object.')
    -- Scan the key
    key, startPos = json.decode(s,startPos)
    assert(startPos<=stringLen, 'JSON string ended unexpectedly searching for value of key ' .. key)
    startPos = decode_scanWhitespace(s,startPos)
    assert(startPos<=stringLen, 'JSON string ended unexpectedly searching for value of key ' .. key)
    assert(string.sub(s,startPos,startPos)==':','JSON object key-value assignment mal-formed at ' .. startPos)
    startPos = decode_scanWhitespace(s,startPos+1)
    assert(startPos<=stringLen, 'JSON string ended unexpectedly searching for value of key ' .. key)
    value, startPos = json.decode(s,startPos)
    object[key]=value
  until false -- infinite loop while key-value pairs are found
end
-- START ContributorX
-- Initialize some things used by decode_scanString
-- You know, for efficiency
local escapeSequences = {
  ["\\t"] = "\t",
  ["\\f"] = "\f",
  ["\\r"] = "\r",
  ["\\n"] = "\n",
  ["\\b"] = "\b"
}
setmetatable(escapeSequences, {__index = function(t,k)
  -- skip "\" aka strip escape
  return string.sub(k,2)
end})
-- END ContributorX
--- Scans a JSON string from the opening inverted comma or single quote to the
-- end of the string.
-- Returns the string extracted as a Lua string,
-- and the position of the next non-string character
-- (after the closing inverted comma or single quote).
-- @param s The string being scanned.
-- @param startPos The starting position of the scan.
-- @return string, int The extracted string as a Lua string, and the next character to parse.
function decode_scanString(s,startPos)
  assert(startPos, 'decode_scanString(..) called without start position')
  local startChar = string.sub(s,startPos,startPos)
  -- START ContributorX
  -- PS: I don't think single quotes are valid JSON
  assert(startChar == [["]] or startChar == [[']],'decode_scanString called for a non-string')
  --assert(startPos, "String decoding failed: missing closing " .. startChar .. " for string at position " .. oldStart)
  local t = {}
  local i,j = startPos,startPos
  while string.find(s, startChar, j+1) ~= j+1 do
    local oldj = j
    i,j = string.find(s, "\\.", j+1)
    local x,y = string.find(s, startChar, oldj+1)
    if not i or x < i then
      i,j = x,y-1
    end
    table.insert(t, string.sub(s, oldj+1, i-1))
    if string.sub(s, i, j) == "\\u" then
      local a = string.sub(s,j+1,j+4)
      j = j + 4
      local n = tonumber(a, 16)
      assert(n, "String decoding failed: bad Unicode escape " .. a .. " at position " .. i .. " : " .. j)
      -- math.floor(x/2^y) == lazy right shift
      -- a % 2^b == bitwise_and(a, (2^b)-1)
      -- 64 = 2^6
      -- 4096 = 2^12 (or 2^6 * 2^6)
      local x
      if n < 0x80 then
        x = string.char(n % 0x80)
      elseif n < 0x800 then
        -- [110x xxxx] [10xx xxxx]
        x = string.char(0xC0 + (math.floor(n/64) % 0x20), 0x80 + (n % 0x40))
      else
        -- [1110 xxxx] [10xx xxxx] [10xx xxxx]
        x = string.char(0xE0 + (math.floor(n/4096) % 0x10), 0x80 + (math.floor(n/64) % 0x40), 0x80 + (n % 0x40))
      end
      table.insert(t, x)
    else
      table.insert(t, escapeSequences[string.sub(s, i, j)])
    end
  end
  table.insert(t,string.sub(j, j+1))
  assert(string.find(s, startChar, j+1), "String decoding failed: missing closing " .. startChar .. " at position " .. j .. "(for string at position " .. startPos .. ")")
  return table.concat(t,""), j+2
  -- END ContributorX
end
--- Scans a JSON string skipping all whitespace from the current start position.
-- Returns the position of the first non-whitespace character, or nil if the whole end of string is reached.
-- @param s The string being scanned
-- @param startPos The starting position where we should begin removing whitespace.
-- @return int The first position where non-whitespace was encountered, or string.len(s)+1 if the end of string
-- was reached.
function decode_scanWhitespace(s,startPos)
  local whitespace=" \n\r\t"
  local stringLen = string.len(s)
  while ( string.find(whitespace, string.sub(s,startPos,startPos), 1, true)  and startPos <= stringLen) do
    startPos = startPos + 1
  end
  return startPos
end
--- Encodes a string to be JSON-compatible.
-- This just involves back-quoting inverted commas, back-quotes and newlines, I think ;-)
-- @param s The string to return as a JSON encoded (i.e. backquoted string)
-- @return The string appropriately escaped.
local escapeList = {
    ['"']  = '\\"',
    ['\\'] = '\\\\',
    ['/']  = '\\/', 
    ['\b'] = '\\b',
    ['\f'] = '\\f',
    ['\n'] = '\\n',
    ['\r'] = '\\r',
    ['\t'] = '\\t'
}
function json_private.encodeString(s)
 local s = tostring(s)
 return s:gsub(".", function(c) return escapeList[c] end) -- ContributorX: 5.0 compat
end
-- Determines whether the given Lua type is an array or a table / dictionary.
-- We consider any table an array if it has indexes 1..n for its n items, and no
-- other data in the table.
-- I think this method is currently a little 'flaky', but can't think of a good way around it yet...
-- @param t The table to evaluate as an array
-- @return boolean, number True if the table can be represented as an array, false otherwise. If true,
-- the second returned value is the maximum
-- number of indexed elements in the array. 
function isArray(t)
  -- Next we count all the elements, ensuring that any non-indexed elements are not-encodable 
  -- (with the possible exception of 'n')
  if (t == json.EMPTY_ARRAY) then return true, 0 end
  if (t == json.EMPTY_OBJECT) then return false end
  
  local maxIndex = 0
  for k,v in pairs(t) do
    if (type(k)=='number' and math.floor(k)==k and 1<=k) then -- k,v is an indexed pair
      if (not isEncodable(v)) then return false end -- All array elements must be encodable
      maxIndex = math.max(maxIndex,k)
    else
      if (k=='n') then
        if v ~= (t.n or #t) then return false end  -- False if n does not hold the number of elements
      else -- Else of (k=='n')
        if isEncodable(v) then return false end
      end  -- End of (k~='n')
    end -- End of k,v not an indexed pair
  end  -- End of loop across all pairs
  return true, maxIndex
end
 
--- Determines whether the given Lua object / table / variable can be JSON encoded. The only
-- types that are JSON encodable are: string, boolean, number, nil, table and json.null.
-- In this implementation, all other types are ignored.
-- @param o The object to examine.
-- @return boolean True if the object should be JSON encoded, false if it should be ignored.
function isEncodable(o)
  local t = type(o)
  return (t=='string' or t=='boolean' or t=='number' or t=='nil' or t=='table') or
     (t=='function' and o==json.null) 
end
 
return json
        """).call())
            // This must be set before the shim is loaded, because the shim copies
            // ZhaoDiceSDK.randomInt, toNumber and toString into globals when it runs, not lazily.
            vm.set("ZhaoDiceSDK", sdk)

            // The shim replaces the standard ranint, tonumber and tostring globals with SDK
            // versions. It also defines getDiceDir plus getUserToday and setUserToday, which store
            // per-user values for the current day. A stored value counts only while its addTime
            // equals today's os.date("%x"), otherwise 0 is returned. Writes pass 86400000 ms,
            // which is one day, as the lifetime.
            if (platform == "shiki") {
                vm.load(
                    """
ranint = ZhaoDiceSDK.randomInt
tonumber = ZhaoDiceSDK.toNumber
tostring = ZhaoDiceSDK.toString
function getDiceDir()
    return ZhaoDiceSDK.storage.path
end
function getUserToday(qq,key)
    local t = os.date("%x")
    local rawData = ZhaoDiceSDK.storage.read("QQ_Today_"..qq)
    local j =nil
    pcall(function ()
            j=json.decode(rawData)
    end)
    if(j==nil)then
        j={}
    end
    if(j[key]==nil)then
        return 0
    end
    if(j[key].addTime~=t)then
        return 0
    end
    return j[key].value
end
function setUserToday(qq,key,value)
    local t = os.date("%x")
    local rawData = ZhaoDiceSDK.storage.read("QQ_Today_"..qq)
    local j = nil
    pcall(function ()
            j=json.decode(rawData)
    end)
    if(j==nil)then
        j={}
    end
    j[key]={}
    j[key].value=value
    j[key].addTime=t
    ZhaoDiceSDK.storage.write("QQ_Today_"..qq,json.encode(j),86400000)
end""".trimIndent()
                ).call()
            }
            // The user script runs after json, ZhaoDiceSDK and the shim, so its top-level code can
            // already call them.
            vm.load(lua).call()
            global = SoftReference(vm)
        }
        return vm
    }

    /**
     * Returns the live handle map, creating and caching a new empty one when none exists or the
     * soft reference was cleared.
     */
    private fun getDrawReferences(): HashMap<String, DrawData> {
        var references = try {
            drawReferences?.get()
        } catch (e: Throwable) {
            null
        }
        if (references == null) {
            references = HashMap()
            drawReferences = SoftReference(references)
        }
        return references
    }

    /**
     * Tries every msg_order entry whose key prefixes the input, as decided by
     * ZHTranslate.startsWith, and returns the first non-null result. An empty key skips the prefix
     * test and always runs. When several keys match, which one runs first follows HashMap
     * iteration order, which is not fixed.
     */
    fun invoke(input: String, triggerContext: TriggerContext): String? {
        try {
            for (command in keywords) {
                if (!ZHTranslate.startsWith(input, command.key) && command.key.isNotEmpty()) {
                    continue
                }
                // No params argument is passed, so the Lua function receives the whole message
                // text as fromParams.
                val result = runLuaFun(triggerContext, command.value)
                // A null result means the function returned nothing usable or failed, so the loop
                // goes on to the next matching keyword instead of stopping.
                if (result != null) {
                    return result
                }
            }
        } catch (e: Throwable) {
            println("LUA错误：${e.message}")
            e.printStackTrace()
        }
        return null
    }

    /**
     * Runs the command handler registered under exactly this name. The command name is passed
     * through so the Lua side can read it as msg.command. Unknown names return null without
     * touching the VM.
     */
    fun invokeCommand(command: String, fromMsg: TriggerContext, params: String): String? {
        val method = commands[command] ?: return null
        return try {
            runLuaFun(fromMsg, method, params, command)
        } catch (e: Throwable) {
            println("LUA错误：${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Matches replace keys case-insensitively against the raw text and passes the rest of the text
     * as params. For example, key ".foo" and text ".FOO bar" give params " bar", with the leading
     * space kept because substring cuts exactly key.length characters.
     */
    fun invokeReplace(input: TriggerContext): String? {
        for (element in replaceHooks.entries) {
            if (!input.text.startsWith(element.key, true)) {
                continue
            }
            val result = runLuaFun(input, element.value, input.text.substring(element.key.length))
            if (result != null) {
                return result
            }
        }
        return null
    }

    /**
     * Builds the msg table the Lua handler receives and calls the global named by method with it.
     * The result is returned as a Kotlin string, rewritten for shiki scripts. Any error, including
     * a handler that returns nil or a name that is not a function, becomes null.
     */
    private fun runLuaFun(
        fromMsg: TriggerContext, method: String,
        params: String = fromMsg.text,
        command: String = ""
    ): String? {
        val msg = LuaTable()
        msg.set("fromMsg", fromMsg.text)
        msg.set("command", command)
        val context = fromMsg.context
        msg.set("isAtMe", LuaValue.valueOf(context.isAtMe))
        // fromQQ is set only for a non-empty trigger id, and fromGroup only for group messages.
        // Handlers must therefore expect nil for these fields.
        if (context.triggerId.isNotEmpty()) {
            msg.set("fromQQ", context.triggerId)
        }
        if (context.isGroupMsg) {
            msg.set("fromGroup", context.group)
        }
        msg.set("fromGroupNick", fromMsg.context.groupNick)
        msg.set("fromNick", fromMsg.context.nick)
        msg.set("isGroup", LuaBoolean.valueOf(context.isGroupMsg))
        msg.set("fromParams", params)

        // regexStructure exposes params as middle. Setting finds to NIL leaves no entry in the
        // LuaTable, so Lua reads it as nil.
        val table = LuaTable()
        table.set("middle", params)
        table.set("finds", LuaValue.NIL)
        msg.set("regexStructure", table)
        // isEmpty reflects params, not the original message text. For a replace hook whose key is
        // the whole text, params is "" and isEmpty is true.
        msg.set("isEmpty", LuaBoolean.valueOf(params.isEmpty()))

        return try {
            // open is called before the Lua call and close runs in finally, so the two stay paired
            // even when the handler throws.
            valuesManager.open()
            // The VM is fetched and the function looked up by name on every call, so a rebuilt VM
            // serves the lookup. checkjstring throws on a nil or table result, and the catch below
            // turns that into null.
            val result = getLuaVM()[method].call(msg).checkjstring()
            if (platform == "shiki") {
                // The replacements run in this order, and the order matters: "{nick}" becomes
                // "{user}" before "{self}" becomes "{nick}". For example, "{self} vs {nick}" ends
                // as "{nick} vs {user}", so a converted {self} is not turned into {user} as well.
                result.replace("{pc}", "{player}")
                    .replace("{nick}", "{user}")
                    .replace("{self}", "{nick}")
                    .replace("{name}", "{user}")
                    .replace("{strRollRegularSuccess}", "#{GLOBAL_CONFIG-SENTENCE_SUCCESS}")
                    .replace("{strRollFailure}", "#{GLOBAL_CONFIG-SENTENCE_FAILURE}")
                    .replace("{strZeroDiceErr}", "#{GLOBAL_CONFIG-SENTENCE_ILLEGAL}")
                    .replace("{strDiceTooBigErr}", "#{GLOBAL_CONFIG-SENTENCE_ILLEGAL_TOO_MUCH}")
                    .replace("{strRollFumble}", "#{GLOBAL_CONFIG-SENTENCE_BIG_FAILURE}")
                    .replace("{strRollCriticalSuccess}", "#{GLOBAL_CONFIG-SENTENCE_BIG_SUCCESS}")
            } else {
                result
            }
        } catch (e: Throwable) {
            if (debug) {
                e.printStackTrace()
            }
            null
        } finally {
            valuesManager.close()
        }
    }

    /**
     * Assembles the ZhaoDiceSDK table exposed to Lua. Its closures reach into diceFunctions,
     * valuesManager, the draw-handle map and the lifecycle state of this item.
     */
    private fun getSystemSDK(): LuaTable {
        val systemSDK = LuaTable()
        val base64 = LuaTable()
        base64.set("encode", Base64EncodeFunction())
        base64.set("decode", Base64DecodeFunction())
        systemSDK.set("base64", base64)
        val system = LuaTable()
        // Calls diceFunctions.fresh and always reports true to Lua. The argument is ignored.
        system.set("load", object : OneArgFunction() {
            override fun call(arg: LuaValue): LuaValue {
                diceFunctions.fresh()
                return LuaBoolean.TRUE
            }
        })
        system.set("reload", RebootFunction())
        systemSDK.set("system", system)
        val network = LuaTable()
        network.set("httpGet", HttpGetFunction())
        network.set("httpPost", HttpPostFunction())
        systemSDK.set("network", network)
        systemSDK.set("readLastAppearedGroup", GlobalLockGetFunction())
        systemSDK.set("roll", RollFunction())
        systemSDK.set("readSystemConfig", object : OneArgFunction() {
            override fun call(key: LuaValue): LuaValue {
                // Looks up a global config entry by the given key and returns it to Lua as a
                // string.
                return LuaString.valueOf(diceFunctions.diceConfig.getGlobalInfo(key.checkjstring()))
            }
        })
        systemSDK.set("readPlayerName", object : TwoArgFunction() {
            override fun call(id: LuaValue, playerName: LuaValue): LuaValue {
                // Any failure while resolving the current player, such as a non-string argument or
                // an exception from the card manager, returns nil instead of raising a Lua error.
                return try {
                    val dicePlayerCardManager = diceFunctions.dicePlayerCardManager
                    LuaString.valueOf(dicePlayerCardManager.getCurrentPlayer(id.checkjstring(), playerName.checkjstring()).playerName)
                } catch (e: Throwable) {
                    LuaValue.NIL
                }
            }
        })
        systemSDK.set("readPlayerCard", object : TwoArgFunction() {
            override fun call(id: LuaValue, playerName: LuaValue): LuaValue {
                val table = LuaTable()
                // Copies every property of the resolved player into a new table keyed by property
                // name. Unlike readPlayerName, failures here are not caught and propagate as Lua
                // errors.
                val player = diceFunctions.dicePlayerCardManager.getCertainPlayer(id.checkjstring(), playerName.checkjstring())
                for (propertyData in player.properties) {
                    table.set(propertyData.name, propertyData.value)
                }
                return table
            }
        })
        systemSDK.set("writePlayerCard", object : ThreeArgFunction() {
            override fun call(id: LuaValue, playerName: LuaValue, data: LuaValue): LuaValue {
                val player = diceFunctions.dicePlayerCardManager.getCertainPlayer(
                    id.checkjstring(), playerName.checkjstring(), true
                )
                // The data argument must be a Lua table, because another type fails this cast.
                // Each value must pass checkint, and each key must pass checkjstring.
                val table = data as LuaTable
                val keys = table.keys()
                for (key in keys) {
                    val value = table.get(key).checkint()
                    player.setProperty(key.checkjstring(), value)
                }
                // Properties are set one by one before a single savePlayer call, whose boolean
                // result is returned to Lua.
                return LuaBoolean.valueOf(diceFunctions.dicePlayerCardManager.savePlayer(player))
            }
        })
        systemSDK.set("regex", RegexFindFunction())
        systemSDK.set("contains", ContainsIgnoreCaseFunction())
        systemSDK.set("trim", TrimFunction())
        systemSDK.set("randomInt", RandomFunction())
        val regexConstant = LuaTable()
        // Pattern fragments that scripts can concatenate. For example, START..SIGN..NUMBER..END
        // gives "^[+\-]\d+$", which matches a signed integer such as "-12".
        regexConstant.set("START", "^")
        regexConstant.set("SIGN", "[+\\-]")
        regexConstant.set("NUMBER", "\\d+")
        regexConstant.set("END", "$")
        systemSDK.set("RegexExpressionConstant", regexConstant)
        systemSDK.set("toNumber", ToNumberFunction())
        systemSDK.set("toString", ToStringFunction())

        val draw = LuaTable()
        // Returns a fresh random UUID handle for the named draw data, or nil when the manager has
        // none. Opening the same name twice gives two handles to the same DrawData object.
        draw.set("open", object : OneArgFunction() {
            override fun call(name: LuaValue): LuaValue {
                val drawData = diceFunctions.diceDrawFileManager.getDrawData(name.checkjstring(), null)
                    ?: return NIL
                val references = getDrawReferences()
                val handle = UUID.randomUUID().toString()
                references[handle] = drawData
                return LuaString.valueOf(handle)
            }
        })
        draw.set("load", object : TwoArgFunction() {
            override fun call(json: LuaValue, hidden: LuaValue): LuaValue {
                // The hidden flag must be a Lua boolean, because checkboolean rejects other types.
                // The fixed "<LOADED BY LUA>" string is passed as the second argument of loadRaw.
                diceFunctions.diceDrawFileManager.loadRaw(json.checkjstring(), "<LOADED BY LUA>",  hidden.checkboolean())
                return LuaBoolean.TRUE
            }
        })
        draw.set("read", object : TwoArgFunction() {
            override fun call(handle: LuaValue, putBack: LuaValue): LuaValue {
                val references = getDrawReferences()
                // Unknown or recycled handles return nil, as do handles lost when the
                // soft-referenced map was cleared.
                val drawData = references[handle.checkjstring()] ?: return NIL
                return LuaString.valueOf(drawData.draw(putBack.checkboolean()))
            }
        })
        draw.set("write", object : ThreeArgFunction() {
            override fun call(handle: LuaValue, content: LuaValue, priority: LuaValue): LuaValue {
                val references = getDrawReferences()
                val drawData = references[handle.checkjstring()] ?: return NIL
                // freshPriorities runs right after each append, so the data's priorities reflect
                // the new entry before the next read.
                drawData.appendData(content.checkjstring(), priority.checkjstring())
                drawData.freshPriorities()
                return LuaBoolean.TRUE
            }
        })
        draw.set("remain", object : OneArgFunction() {
            override fun call(handle: LuaValue): LuaValue {
                val references = getDrawReferences()
                val drawData = references[handle.checkjstring()] ?: return NIL
                return LuaInteger.valueOf(drawData.remain())
            }
        })
        draw.set("recycle", object : OneArgFunction() {
            override fun call(handle: LuaValue): LuaValue {
                val references = getDrawReferences()
                // Removing an unknown handle is a no-op. nil is returned either way.
                references.remove(handle.checkjstring())
                return NIL
            }
        })
        systemSDK.set("draw", draw)

        val storage = LuaTable()
        storage.set("read", object : OneArgFunction() {
            override fun call(key: LuaValue): LuaValue {
                val valueName = key.checkjstring()
                // Each key read through the SDK is tagged "lua" and marked as a solid value before
                // it is read. An empty stored string is reported to Lua as nil, so an empty value
                // and a missing value look the same.
                valuesManager.setTag(valueName, "lua")
                valuesManager.setAsSolidValue(valueName)
                val data = valuesManager.getValueString(valueName)
                return if (data.isEmpty()) {
                    LuaValue.NIL
                } else {
                    LuaString.valueOf(data)
                }
            }
        })
        storage.set("write", object : ThreeArgFunction() {
            override fun call(key: LuaValue, value: LuaValue, livingTime: LuaValue): LuaValue {
                val valueName = key.checkjstring()
                valuesManager.setTag(valueName, "lua")
                valuesManager.setAsSolidValue(valueName)
                valuesManager.setValueString(valueName, value.checkjstring())
                val livingTimeLong = livingTime.checklong()
                // A positive livingTime in milliseconds sets the expiry to now plus that span. For
                // example, 86400000 expires one day after the write, while zero or a negative
                // value stores 0.
                valuesManager.setValueExpireTime(valueName, (if (livingTimeLong > 0) System.currentTimeMillis() + livingTimeLong else 0))
                return LuaBoolean.TRUE
            }
        })
        // A plain string field rather than a function, holding the absolute data directory path.
        // The shim's getDiceDir returns it.
        storage["path"] = valuesManager.dataDir.absolutePath

        systemSDK.set("storage", storage)
        val chat = LuaTable()
        chat.set("sendToPerson", object : ThreeArgFunction() {
            // The group argument is optional. A missing or nil group passes an empty string to
            // buildMessageEmptyEvent, while the message still goes to the id as a private message.
            override fun call(msg: LuaValue, id: LuaValue, group: LuaValue?): LuaValue {
                diceFunctions.diceInterfaceHelper.sendPrivateMessage(
                    msg.checkjstring(), id.checkjstring(),
                    MessageReceived.buildMessageEmptyEvent(diceFunctions,  if (group != null && !group.isnil()) group.checkjstring() else "")
                )
                return NIL
            }
        })
        chat.set("sendToGroup", object : TwoArgFunction() {
            override fun call(msg: LuaValue, group: LuaValue): LuaValue {
                diceFunctions.diceInterfaceHelper.sendGroupMessage(
                    msg.checkjstring(), group.checkjstring(),
                    MessageReceived.buildMessageEmptyEvent(diceFunctions, group.checkjstring())
                )
                return NIL
            }
        })
        systemSDK.set("chat", chat)

        systemSDK.set("eval", object : OneArgFunction() {
            override fun call(code: LuaValue): LuaValue {
                // Compiles and runs the string in the plugin's current VM, so the code shares and
                // can change the script's globals. The first value the chunk returns comes back to
                // Lua.
                return getLuaVM().load(code.checkjstring()).call()
            }
        })

        val lifecycle = LuaTable()
        lifecycle.set("write", object : TwoArgFunction() {
            override fun call(key: LuaValue, value: LuaValue): LuaValue {
                // Keys must be integers, because checklong rejects other values. Writing the same
                // key again replaces the old value.
                lifecycleValue[key.checklong()] = value
                return NIL
            }
        })
        lifecycle.set("read", object : OneArgFunction() {
            override fun call(key: LuaValue): LuaValue {
                // Reading a key that was never written makes the !! throw, so the Lua call fails
                // instead of getting nil.
                return lifecycleValue[key.checklong()]!!
            }
        })
        lifecycle.set("pop",
            object: LibFunction() {
                override fun call(): LuaValue {
                    // Popping an empty stack throws EmptyStackException, and the Lua call fails.
                    // Values come back in last-in, first-out order.
                    return lifecycleStack.pop()!!
                }
            }
        )
        lifecycle.set("push",
            object: OneArgFunction() {
                // The stack is shared by every handler of this item and kept across VM rebuilds,
                // so pushes from one message can be popped by a later one.
                override fun call(value: LuaValue): LuaValue {
                    lifecycleStack.push(value)
                    return NIL
                }
            }
        )
        systemSDK.set("lifecycle", lifecycle)
        return systemSDK
    }
}
