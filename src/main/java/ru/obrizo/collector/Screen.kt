package ru.obrizo.collector

/** Экраны приложения; текущий экран хранится во ViewModel. */
sealed interface Screen {
    /**
     * Each screen is a single object, so MainActivity compares vm.screen with ==.
     */
    data object Collect : Screen
    data object Sessions : Screen
    data object Diagnostics : Screen
    data object Settings : Screen
    data object Task : Screen
}
