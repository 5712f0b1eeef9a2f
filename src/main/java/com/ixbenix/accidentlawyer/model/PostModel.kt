/*
 * One post; Serializable for Intent extras, with post_content left mutable.
 */
package com.ixbenix.accidentlawyer.model

import java.io.Serializable

data class PostModel(
    val id: Int,
    val post_title: String?,
    var post_content: String?,
    val post_status: String?
) : Serializable
