package com.fast.easy.videodownloader.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.fast.easy.videodownloader.databinding.FragmentTutorialBinding

/**
 * layout is passed to Glide as a resource id and shown in ivImage. It is kept in the arguments,
 * so a fragment that the framework recreates through the no-argument constructor shows it again.
 */
class TutorialFragment() : Fragment() {
    private lateinit var binding: FragmentTutorialBinding
    var layout: Int
        get() = requireArguments().getInt("layout")
        set(value) { arguments = Bundle().apply { putInt("layout", value) } }

    constructor(layout: Int) : this() {
        this.layout = layout
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentTutorialBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Glide.with(this) ties the load to this fragment's lifecycle, so the request stops with
        // it.
        Glide.with(this).load(layout).into(binding.ivImage)
    }
}
