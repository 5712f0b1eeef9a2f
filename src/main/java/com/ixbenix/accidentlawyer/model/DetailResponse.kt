/*
 * Detail answer: a list of posts, Serializable so it fits Intent extras.
 */
package com.ixbenix.accidentlawyer.model

import java.io.Serializable

data class DetailResponse(val item: ArrayList<PostModel>?) : Serializable
