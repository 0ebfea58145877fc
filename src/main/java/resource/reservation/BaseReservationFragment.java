/*
 * Common empty Fragment supertype that the reservation screens in this package extend.
 */
package resource.reservation;

import androidx.fragment.app.Fragment;

public class BaseReservationFragment extends Fragment {
}
