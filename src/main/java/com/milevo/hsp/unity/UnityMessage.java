/*
 * Encodes and decodes the delimited text format passed between Unity and Java. To read, setMessage
 * loads incoming text, and each get call consumes the leading token and shortens message, so
 * values must be read in the order they were written. To write, the add calls append tokens, and
 * the send methods put the handle first and deliver the text to the Unity game object named by
 * HspUnity. Scalars are their text followed by "$". Strings are the length, "$", the text, then
 * "$". Lists and maps are a count followed by their entries.
 */
package com.milevo.hsp.unity;

import android.util.Log;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPState;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityMessage {
  /**
   * "$" ends every token; string values are length-prefixed so their text may itself contain "$".
   */
  final String DELIMETER = "$";
  final String STRING_TRUE = "true";
  final String STRING_FALSE = "false";

  /**
   * Name of the Unity-side method that receives the message; it stays null when the no-argument
   * constructor is used, which is the reading case.
   */
  String methodName;
  String message;

  public UnityMessage() {
    this.message = "";
  }

  public UnityMessage(String methodName) {
    this.message = "";
    this.methodName = methodName;
  }

  public String getMethodName() {
    return this.methodName;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return this.message;
  }

  /**
   * With an empty game object name nothing is sent and only an error is logged. While the HSP core
   * is offline, the method name and message go to CallbackManager instead of Unity.
   */
  public void sendMessage() {
    if (HspUnity.getGameObjectName().isEmpty()) {
      Log.e("HSP Unity SDK", "Game object for HSP is empty. Failed to send unity message.");
    } else {
      if (HSPCore.getInstance().getState() == HSPState.HSP_STATE_OFFLINE) {
        CallbackManager.getInstance().addCallbackForWaiting(methodName, message);
      } else {
        UnityPlayer.UnitySendMessage(HspUnity.getGameObjectName(), methodName, message);
      }
    }
  }

  public void sendMessage(int handle, HSPResult result) {
    // The handle goes first: handle 7 with body "true$" becomes "7$true$", and any result fields
    // are appended after the payload.
    message = handle + DELIMETER + message;
    if(result != null)
      addHSPResult(result);
    sendMessage();
  }

  public void sendInstantMessage(int handle, HSPResult result){
    message = handle + DELIMETER + message;
    if(result!=null)
      addHSPResult(result);
    if (HspUnity.getGameObjectName().isEmpty()) {
      Log.e("HSP Unity SDK", "Game object is empty. Failed to send unity message.");
    } else {
      UnityPlayer.UnitySendMessage(HspUnity.getGameObjectName(), methodName, message);
    }
  }

  /**
   * Returns 0 without consuming anything when no delimiter remains; a non-numeric token makes
   * Integer.valueOf throw NumberFormatException.
   */
  public int getIntValue() {
    String value;

    int idx = message.indexOf(DELIMETER);
    if (idx == -1)
      return 0;

    value = message.substring(0, idx);
    this.message = message.substring(idx + 1);

    return Integer.valueOf(value);
  }

  public long getLongValue() {
    String value;

    int idx = message.indexOf(DELIMETER);
    if (idx == -1)
      return 0;

    value = message.substring(0, idx);
    this.message = message.substring(idx + 1);

    return Long.valueOf(value);
  }

  public double getDoubleValue() {
    String value;

    int idx = message.indexOf(DELIMETER);
    if (idx == -1)
      return 0.0;

    value = message.substring(0, idx);
    this.message = message.substring(idx + 1);

    return Double.valueOf(value);
  }

  public boolean getBoolValue() {

    int idx = message.indexOf(DELIMETER);
    if (idx == -1)
      return false;

    String value = message.substring(0, idx);

    this.message = message.substring(idx + 1);

    // Only "true", in any letter case, reads as true; every other token reads as false.
    if (value.equalsIgnoreCase(STRING_TRUE))
      return true;

    return false;
  }

  public String getStringValue() {
    int idx = message.indexOf(DELIMETER);
    if (idx == -1)
      return "";

    // With message "3$a$b$1$x$", len is 3 and the value is "a$b". The later substring skips len+1
    // characters to drop the closing delimiter, leaving "1$x$".
    int len = Integer.valueOf(message.substring(0, idx));
    this.message = message.substring(idx + 1);

    String value = message.substring(0, len);
    this.message = message.substring(len + 1);

    return value;
  }

  public List<Long> getLongList() {
    List<Long> data = new ArrayList<Long>();
    // The count comes first; when no token is left the count is 0 and the list is empty.
    int length = getIntValue();
    for (int i = 0; i < length; i++) {
      data.add(getLongValue());
    }
    return data;
  }

  public List<String> getStringList() {
    List<String> data = new ArrayList<String>();
    int length = getIntValue();
    for (int i = 0; i < length; i++) {
      data.add(getStringValue());
    }
    return data;
  }

  public List<Integer> getIntList() {
    List<Integer> data = new ArrayList<Integer>();
    int length = getIntValue();
    for (int i = 0; i < length; i++) {
      data.add(getIntValue());
    }
    return data;
  }

  public Map<String, String> getMap() {
    Map<String, String> data = new HashMap<String, String>();
    // Entries alternate key and value; a repeated key keeps its last value because HashMap.put
    // overwrites it.
    int size = getIntValue();
    for (int i = 0; i < size; i++) {
      String key = getStringValue();
      String value = getStringValue();
      data.put(key, value);
    }
    return data;
  }

  public <T> void addObject(T object) {
    if (object != null) {
      // Writes the int returned by ObjectManager.addObject, or -1 for null, so the reader must
      // treat -1 as no object.
      addIntValue(ObjectManager.addObject(object));
    } else {
      addIntValue(-1);
    }
  }

  public void addIntValue(int value) {
    message += String.valueOf(value) + DELIMETER;
  }

  public void addLongValue(long value) {
    message += String.valueOf(value) + DELIMETER;
  }

  public void addDoubleValue(double value) {
    message += String.valueOf(value) + DELIMETER;
  }

  public void addBoolValue(boolean value) {
    message += (value ? STRING_TRUE : STRING_FALSE) + DELIMETER;
  }

  public void addStringValue(String value) {
    // A null string is written as an empty one, "0$$", so a reader cannot tell null from "".
    if (value == null)
      value = "";
    // For example "hi" is appended as "2$hi$".
    message += String.valueOf(value.length()) + DELIMETER + value + DELIMETER;
  }

  public <T> void addObjectList(List<T> list) {
    if (list != null) {
      addIntValue(list.size());
      for (T t : list) {
        addIntValue(ObjectManager.addObject(t));
      }
    } else {
      addIntValue(0);
    }
  }

  public void addIntList(List<Integer> list) {
    if (list != null) {
      addIntValue(list.size());
      for (Integer i : list) {
        addIntValue(i);
      }
    } else {
      addIntValue(0);
    }
  }

  public void addLongList(List<Long> list) {
    if (list != null) {
      addIntValue(list.size());
      for (Long i : list) {
        addLongValue(i);
      }
    } else {
      addIntValue(0);
    }
  }

  public void addStringList(List<String> list) {
    if (list != null) {
      addIntValue(list.size());
      for (String s : list) {
        addStringValue(s);
      }
    } else {
      addIntValue(0);
    }
  }

  /**
   * Writes the domain, code, detail code and detail in that order; Unity must read them in the
   * same order after the payload.
   */
  private void addHSPResult(HSPResult result){
    this.addStringValue(result.getDomain());
    this.addIntValue(result.getCode());
    this.addIntValue(result.getDetailCode());
    this.addStringValue(result.getDetail());
  }

}
