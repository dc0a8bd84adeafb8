package jp.co.quavotra.ciseair

// デバイス情報の定義
data class Device(val name: String = "", val address: String = "")
