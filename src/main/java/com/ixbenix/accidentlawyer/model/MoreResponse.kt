/*
 * More-apps answer: entries of a title and a link, either nullable.
 */
package com.ixbenix.accidentlawyer.model

data class MoreResponse(val data: ArrayList<MoreModel>?)

data class MoreModel(val title: String?, val url: String?)
