/*
 * Shows the list of reservation locations fetched through ReservationService and keeps it in the
 * static locations field, which FilterResourceFragment also reads and refills. The first view
 * created after onCreate loads from the service behind a loading dialog. A successful load clears
 * forceReload, so a view recreated when returning from the back stack reuses the cached list.
 * populateLocations installs a LocationAdapter or, with nothing to show, reveals the empty layout.
 * The refresh button reloads, with a progress wheel in its place until the callback arrives.
 */
package resource.reservation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.oblenex.ReservationService;

import com.wang.avi.AVLoadingIndicatorView;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.securitas.securitasapp.R;

import java.util.List;

public class ResourceLocationFragment extends BaseReservationFragment {

    /**
     * Static and public; it is reassigned on every loadLocations call.
     */
    public static ReservationService resourceRepository;
    /**
     * Shared cache of the last successful load, read and written by this screen and by
     * FilterResourceFragment; it is null until the first success.
     */
    public static List<ReservationService.ReservationLocation> locations;
    private Button refreshButton;
    private AVLoadingIndicatorView progressWheel;
    private RecyclerView recyclerView;
    private View containerView;
    private FragmentManager fragmentManager;
    private Context context;
    private ProgressDialog loadingDialog;
    private RelativeLayout emptyLayout;
    /**
     * True from onCreate until the first successful load. A fragment instance whose view is
     * rebuilt from the back stack keeps false, since onCreate does not run again for it.
     */
    private boolean forceReload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_resource_reservation_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // emptyLayout, the list and the progress wheel are looked up in the activity rather than
        // in this fragment's view.
        emptyLayout = requireActivity().findViewById(R.id.resource_reservation_promotion_layout);
        RelativeLayout navigationButtonLayout = getActivity().findViewById(R.id.navigation_drawer_layout);
        // The click is forwarded to HomeActivity, so this fragment must be hosted by that activity
        // or the cast throws.
        navigationButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)requireActivity()).onClickNavigationButton(v);
            }
        });

        recyclerView = requireActivity().findViewById(R.id.reservation_location_recycle_view);
        containerView = getActivity().findViewById(R.id.find_free_resource_fragment);
        fragmentManager = getActivity().getSupportFragmentManager();
        context = getActivity().getApplicationContext();

        loadingDialog = new ProgressDialog(getActivity());
        // A fresh instance always loads behind the dialog; otherwise the cached list is drawn at
        // once without a request.
        if (forceReload) {
            showLoadingDialog();
            loadLocations(true);
        }
        else {
            populateLocations();
        }

        progressWheel = requireActivity().findViewById(R.id.progress_wheel_reservation_location);
        progressWheel.setIndicatorColor(getActivity().getResources().getColor(R.color.progress_wheel_color));

        refreshButton = view.findViewById(R.id.refresh_button_to_find_available_reservation_location);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButton.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
                loadLocations(true);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forceReload = true;
    }

    /**
     * The parameter shadows the field of the same name, so the success branch clears the field
     * through ResourceLocationFragment.this.
     */
    private void loadLocations(boolean forceReload) {
        if (HomeActivity.apiClient != null) {
            resourceRepository = ReservationService.getInstance(HomeActivity.apiClient);
            resourceRepository.requestLocations(forceReload, new ReservationService.LocationsCallback() {
                @Override
                public void onLocationsLoaded(ReservationService.ResultCode resultCode, List<ReservationService.ReservationLocation> locations) {
                    // The loading state is reset before the result code is checked, so every
                    // result stops the wheel and closes the dialog.
                    progressWheel.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                    cancelLoadingDialog();
                    switch (resultCode.getCode()) {
                        // success
                        case 1:
                            ResourceLocationFragment.locations = locations;
                            ResourceLocationFragment.this.forceReload = false;
                            updateEmptyState();
                            populateLocations();
                            break;
                        // error
                        case 2:
                            // On error the adapter is removed and the empty layout shown, so stale
                            // locations are not left on screen.
                            recyclerView.setAdapter(null);
                            emptyLayout.setVisibility(View.VISIBLE);
                            if (getActivity() != null) {
                                showErrorDialog(getActivity(), OblenexUtil.getErrorMessage(resultCode.getSubCode()));
                            }
                            break;
                    }
                }
            });
        }
    }

    private void populateLocations() {
        // Null and empty lists both fall through to updateEmptyState without replacing the current
        // adapter.
        if (locations != null && locations.size() > 0) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            LocationAdapter adapter = new LocationAdapter(context, locations, containerView, fragmentManager);
            recyclerView.setAdapter(adapter);
        }
        else {
            updateEmptyState();
        }
    }

    private void showErrorDialog(Context context, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        // show() comes before getButton because the buttons exist only once the dialog has been
        // shown.
        dialog.show();
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonNegative.setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
    }

    private void updateEmptyState() {
        // For example, a null list or one of size 0 shows the empty layout, while a single
        // location hides it.
        if (locations == null || locations.size() < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void showLoadingDialog() {
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getString(R.string.looking_for_available_locations));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    private void cancelLoadingDialog() {
        loadingDialog.cancel();
    }
}
