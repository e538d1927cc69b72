package `in`.norrabex.shardul.nativeapp
