/*
 * One page of posts from the posts endpoint; data may be null.
 */
package com.ixbenix.accidentlawyer.model

data class PostResponse(val data: ArrayList<PostModel>?)
