/*
 * Builds view models from a fixed list of initializers. create goes through the whole list, calls
 * only the initializers whose class equals the requested class, and keeps the last result. It
 * throws IllegalArgumentException when none match or the result is null.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelFactory(vararg val initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras
    ): T {
        return initializers.fold(null as ViewModel?) { viewModel, initializer ->
            if (initializer.clazz == modelClass) initializer.initializer(extras) as? ViewModel else viewModel
        } as? T ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
