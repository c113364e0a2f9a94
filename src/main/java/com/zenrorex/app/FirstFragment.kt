/*
 * Shows the first navigation screen through view binding, and its button navigates to the second
 * fragment. The binding exists only from onCreateView until onDestroyView clears it.
 */
package com.zenrorex.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.zenrorex.app.databinding.FragmentFirstBinding

/**
 * Fragmento inicial de la navegación; su botón lleva al segundo fragmento.
 */
class FirstFragment : Fragment() {
    /**
     * Kept nullable so the fragment doesn't hold the view hierarchy after its view is destroyed.
     */
    private var _binding: FragmentFirstBinding? = null

    // Esta propiedad solo es válida entre onCreateView y
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned root itself.
        _binding = FragmentFirstBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.buttonFirst.setOnClickListener {
            findNavController().navigate(R.id.action_FirstFragment_to_SecondFragment)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
