package com.elvarex.cloudstream3.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * A fragment whose view is a [ViewBinding]: [binding] lives from onCreateView to onDestroyView.
 * Subclasses fill the views in [onBindingCreated] and fit them to the window in [fixLayout].
 */
abstract class BaseFragment<VB : ViewBinding>(private val bindingCreator: BindingCreator<VB>) : Fragment() {

    constructor(inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB) : this(BindingCreator.Inflate(inflate))

    /** How the binding is made. */
    sealed class BindingCreator<VB : ViewBinding> {
        class Inflate<VB : ViewBinding>(val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB) : BindingCreator<VB>()
    }

    var binding: VB? = null
        private set

    /** Screen width and height (dp) the view was last laid out for. */
    private var laidOutFor: Pair<Int, Int>? = null

    /** When true, a change of the screen size inflates the view again instead of only fixing the layout. */
    open val rebuildOnResize: Boolean = false

    /** Called after the view is created and on every configuration change. */
    open fun fixLayout(view: View) {}

    open fun onBindingCreated(binding: VB, savedInstanceState: Bundle?) = onBindingCreated(binding)

    open fun onBindingCreated(binding: VB) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val created = when (val creator = bindingCreator) {
            is BindingCreator.Inflate -> creator.inflate(inflater, container, false)
        }
        binding = created
        return created.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        laidOutFor = resources.configuration.run { screenWidthDp to screenHeightDp }
        fixLayout(view)
        binding?.let { onBindingCreated(it, savedInstanceState) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val resized = laidOutFor != null && laidOutFor != (newConfig.screenWidthDp to newConfig.screenHeightDp)
        super.onConfigurationChanged(newConfig)
        if (rebuildOnResize && resized && isAdded) {
            // Detach and attach again: the view and its binding are made anew for the new size. A
            // detached fragment stops being its host's primary navigation fragment, so that is kept.
            val host = parentFragmentManager
            val primary = host.primaryNavigationFragment === this
            host.beginTransaction().detach(this).commitNow()
            host.beginTransaction().attach(this).apply { if (primary) setPrimaryNavigationFragment(this@BaseFragment) }.commitNow()
        } else {
            view?.let { fixLayout(it) }
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }
}
