/*
 * 应用的启动 Activity：显示 MainScreen，向系统音频选择器要测试音乐，申请蓝牙/录音/定位运行时权限，
 * 并在前后台切换时暂停、恢复 TestViewModel 的扫描与播放。
 */
package com.zentalix.eartester

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zentalix.eartester.ui.MainScreen
import com.zentalix.eartester.ui.theme.EarTesterTheme
import com.zentalix.eartester.ui.viewmodel.TestViewModel

class MainActivity : ComponentActivity() {
    private val vm: TestViewModel by viewModels()

    // 选中的本地音乐，交给 MainScreen 触发 vm.changeMusic。
    private var pickedMusicUri by mutableStateOf<Uri?>(null)

    // 系统音频选择器；保留读权限，下次启动仍能播放这首音乐。
    private val pickMusic = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            pickedMusicUri = uri
        }
    }

    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 蓝牙扫描/连接（Android 12 起为运行时权限）、麦克风回环、扫描所需定位。
        val wanted = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION) +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else emptyList()
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) askPermissions.launch(missing.toTypedArray())
        setContent {
            EarTesterTheme {
                MainScreen(vm, onPickMusic = { pickMusic.launch(arrayOf("audio/*")) }, pickedMusicUri = pickedMusicUri)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        vm.pauseForBackground()
    }

    override fun onResume() {
        super.onResume()
        vm.resumeFromBackground()
    }
}
