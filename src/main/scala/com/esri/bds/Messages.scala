package com.esri.bds

/**
  * The library's messages, from the bundle com/esri/bds/messages.properties in the default locale.
  */
object Messages {

  private val messages = new i18n.Messages("com.esri.bds.messages", None)

  /**
    * The message for key with params substituted into its {0}, {1}… placeholders; "!key!" when the key is missing.
    */
  def getString(key: String, params: AnyRef*): String = messages.getString(key, params: _*)

}
