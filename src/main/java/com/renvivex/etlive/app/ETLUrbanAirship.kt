package com.renvivex.etlive.app

class ETLUrbanAirship()
