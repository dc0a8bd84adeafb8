@file:JvmName("MainActivityKt")

package jp.co.quavotra.ciseair

// メイン画面の参照
lateinit var mainActivity: MainActivity
