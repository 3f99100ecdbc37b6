package com.evberia.woyou.logic.im;

parcelable Message;
