package com.evberia.woyou.framework.net.aas;

parcelable AasResult;
