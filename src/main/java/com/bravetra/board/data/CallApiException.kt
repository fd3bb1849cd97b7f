package com.bravetra.board.data

/** A failed call-service answer: the server's error [code] (or "http_<status>") and its [detail]. */
class CallApiException(val code: String, val detail: String) : Exception(detail)
