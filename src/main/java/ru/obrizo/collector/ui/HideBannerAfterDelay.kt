package ru.obrizo.collector.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import ru.obrizo.collector.task.TaskBanner

// Hides a non-sticky banner after four seconds.
internal suspend fun hideBannerAfterDelay(banner: TaskBanner?, sticky: Boolean, hiddenId: MutableState<Long>) { if (banner == null || sticky) return; delay(4000); hiddenId.value = banner.id }
