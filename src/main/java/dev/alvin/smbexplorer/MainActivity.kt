package dev.alvin.smbexplorer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The base onCreate must run before setContent.
        super.onCreate(savedInstanceState)
        setContent {
        }
    }
}
