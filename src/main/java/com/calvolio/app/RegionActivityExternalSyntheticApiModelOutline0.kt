package com.calvolio.app
