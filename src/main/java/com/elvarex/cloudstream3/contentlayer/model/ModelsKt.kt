package com.elvarex.cloudstream3.contentlayer.model
