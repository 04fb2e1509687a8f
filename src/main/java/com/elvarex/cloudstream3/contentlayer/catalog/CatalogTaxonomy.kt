package com.elvarex.cloudstream3.contentlayer.catalog
